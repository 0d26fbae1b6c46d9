/*
 * Positions the clone-stamp tool's help bubbles: createHintView picks size, color, arrow, gravity
 * and margins according to which string resource a Hint matches, then hands the Hint to the base
 * class to build the view. Several layouts depend on device class and current orientation, and
 * needToUpdateOnOrientationChange returns true for this tool.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.R;

public class CloneStampHints extends ToolHints {
    public static final int KCloneMenu = R.string.ios_here_is_a_menu_to_clone_content_or_erase_what_youve_clonedd_2_len65;
    public static final int KDragThePointer = R.string.ios_drag_the_pointer_to_a_source_area_and_then_draw_a_copy_in_a_new_placed_2_len75;
    public static final int KStampRadiusAndSmoothness = R.string.ios_use_a_swipe_to_set_the_stamp_radius_or_smoothnessd_len52;
    /**
     * Same string resource as the eraser-radius hints in the move and retouch tools.
     */
    public static final int KEraserRadiusAndSmoothness = R.string.ios_use_a_swipe_to_set_the_eraser_radiusd_len37;

    public CloneStampHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public CloneStampHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        if (hint.match(KCloneMenu)) {
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            // Offsets from the shared left-menu anchor: 15 dp added to KLeftMenuHintX and 20 dp
            // taken off KLeftMenuHintY.
            hint.margin_left = KLeftMenuHintX + dpToPx(15);
            hint.margin_bottom = KLeftMenuHintY - dpToPx(20);
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }
        else if (hint.match(KDragThePointer)) {
            // Called before the device-specific branches, some of which set only some of the four
            // margins, so the rest stay as resetPosition leaves them.
            hint.resetPosition();
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            hint.gravity = Gravity.CENTER;
            // There are three layouts. Small tablets split by orientation, larger tablets use a
            // single 100 dp bottom margin, and phones use a big bubble with all four margins set
            // per orientation.
            if (isTablet()) {
                hint.bubble_size = BubbleSize.Medium;
                if (isSmallTablet()) {
                    if (getOrientation() == KOrientationPortrait) {
                        hint.margin_right = dpToPx(80);
                        hint.margin_bottom = dpToPx(80);
                    } else
                        hint.margin_top = dpToPx(50);
                } else {
                    hint.margin_bottom = dpToPx(100);
                }
            } else {
                hint.bubble_size = BubbleSize.Big;
                if (getOrientation() == KOrientationPortrait) {
                    hint.margin_left = 0;
                    hint.margin_top = 0;
                    hint.margin_bottom = dpToPx(110);
                    hint.margin_right = dpToPx(70);
                } else {
                    hint.margin_bottom = 0;
                    hint.margin_right = 0;
                    hint.margin_left = dpToPx(80);
                    hint.margin_top = dpToPx(50);
                }
            }
        }
        else if (hint.match(KStampRadiusAndSmoothness) || hint.match(KEraserRadiusAndSmoothness)) {
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            if (isSmallTablet() && getOrientation() == KOrientationPortrait) {
                hint.arrow_direction = ArrowDirection.RightBottom;
                hint.margin_right = dpToPx(90);
                hint.margin_bottom = dpToPx(200);
            } else {
                hint.arrow_direction = ArrowDirection.RightTop;
                hint.margin_right = dpToPx(90);
                hint.margin_top = dpToPx(80);
            }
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
