/*
 * Styles the texture tool's hints. When a hint carries the move-and-scale text id, createHintView
 * makes it a big blue bubble, centred, with no arrow, then passes it to the inherited view
 * builder. Hints with any other id go through unchanged.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.resources.R;

public class TexturesHints extends ToolHints {

    /**
     * Resource id of the move-and-scale hint text; createHintView tests each incoming hint against
     * it with match.
     */
    public static final int KMoveAndScaleTexture = R.STRING.ios_move_the_texture_within_the_photo_or_scale_it_with_a_pinch_gestured_2_len70;

    public TexturesHints(Context context, ViewGroup view_group, boolean show_shutoff_button) {
        super(context, view_group, show_shutoff_button);
    }

    public TexturesHints(Context context, ViewGroup view_group, Animation anim_in, Animation anim_out, boolean show_shutoff_button) {
        super(context, view_group, anim_in, anim_out, show_shutoff_button);
    }

    @Override
    protected View createHintView(Hint hint) {
        // The style fields are written onto the hint object itself, so they must be set before the
        // super call that receives this same hint.
        if (hint.match(KMoveAndScaleTexture)){
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            hint.gravity = Gravity.CENTER;
        }

        return super.createHintView(hint);
    }

    @Override
    public boolean needToUpdateOnOrientationChange() {
        return true;
    }

    @Override
    public boolean hasPartialApply() {
        return true;
    }
}
