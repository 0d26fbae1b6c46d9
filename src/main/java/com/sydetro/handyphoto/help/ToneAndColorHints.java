/*
 * Styles the two hints of the tone-and-color tool, then passes view creation to the inherited
 * builder. The adjust-controls hint becomes a big red bubble anchored bottom-left with a
 * left-bottom arrow. Its margins depend on device class and, on phones, orientation. The swipe
 * hint becomes a big blue centred bubble with no arrow, and other hints pass through unchanged.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.resources.R;

public class ToneAndColorHints extends ToolHints {

    public static final int KAdjustYourPhoto = R.STRING.ios_with_these_controls__adjust_contrast_saturation_warmth_etcd_of_your_photod_2_len83;
    public static final int KSwipeToSetParam = R.STRING.ios_swipe_over_your_photo_to_change_its_entire_feelingd_len52;


    public ToneAndColorHints(Context context, ViewGroup view_group, boolean show_shutoff_button) {
        super(context, view_group, show_shutoff_button);
    }

    public ToneAndColorHints(Context context, ViewGroup view_group, Animation anim_in, Animation anim_out, boolean show_shutoff_button) {
        super(context, view_group, anim_in, anim_out, show_shutoff_button);
    }

    @Override
    protected View createHintView(Hint hint) {
        // A device counts as a phone only when isTablet is false, so small tablets take the tablet
        // branches here.
        boolean phone = !isTablet();
        if (hint.match(KAdjustYourPhoto)){
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            hint.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // On phones the margins are fixed dp values per orientation, for example 130 dp left
            // and 55 dp bottom in portrait, each converted by dpToPx. Tablets use the shared
            // left-menu constants in either orientation.
            if (phone) {
                if (getOrientation() == KOrientationPortrait) {
                    hint.margin_left = dpToPx(130);
                    hint.margin_bottom = dpToPx(55);
                } else {
                    hint.margin_left = dpToPx(150);
                    hint.margin_bottom = dpToPx(35);
                }
            }else{
                hint.margin_left = KLeftMenuHintX;
                hint.margin_bottom = KLeftMenuHintY;
            }
        }
        else if (hint.match(KSwipeToSetParam)){
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            hint.gravity = Gravity.CENTER;
            // Both margins start at dpToPx(110). On a small tablet in portrait the bottom margin
            // grows by dpToPx(80), close to 190 dp in total.
            hint.margin_left = hint.margin_bottom = dpToPx(110);
            if (isSmallTablet() && getOrientation() == KOrientationPortrait){
                hint.margin_bottom += dpToPx(80);
            }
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
