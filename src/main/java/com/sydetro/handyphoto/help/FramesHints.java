/*
 * Supplies the frames tool's help layout: createHintView gives its one key a big blue centered
 * bubble with no arrow, then the base class builds the view from the Hint. It asks for a refresh
 * on orientation change and returns false for hasPartialApply.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.R;

public class FramesHints extends ToolHints {
    public static final int KMovePhotoWithinTheFrame = R.string.ios_move_the_photo_within_the_frame_or_scale_it_with_a_pinch_gestured_2_len68;

    public FramesHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public FramesHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        // Only size, color, arrow and gravity are set here; the margins keep whatever values the
        // Hint already holds.
        if (hint.match(KMovePhotoWithinTheFrame)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            hint.gravity = Gravity.CENTER;
        }
        return super.createHintView(hint);
    }

    @Override
    public boolean needToUpdateOnOrientationChange() { return true; }

    @Override
    public boolean hasPartialApply() {
        return false;
    }
}
