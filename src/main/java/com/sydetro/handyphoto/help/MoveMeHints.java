/*
 * Lays out the move-object tool's help bubbles. createHintView tests the Hint against each key in
 * turn, so the first match wins, fills in bubble size, color, arrow, gravity and margins, then
 * delegates view creation to the base class. Placement varies by tablet, small tablet and
 * orientation, and the class asks to be refreshed on rotation. Some branches call resetPosition
 * before assigning margins and others don't. In the latter, any margins they skip keep whatever
 * the Hint held.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.R;

public class MoveMeHints extends ToolHints {
    /**
     * Each constant is a string resource id used as a match key. KEraserRadius shares its resource
     * with the clone-stamp and retouch eraser hints.
     */
    public static final int KMarkUnmarkObject = R.string.ios_mark_or_unmark_an_object_to_be_movedd_len38;
    public static final int KShrinkArea = R.string.ios_if_needed_shrink_the_highlighted_area_to_the_edges_of_the_objectd_len68;
    public static final int KCopyOrMove = R.string.ios_copy_or_move_the_object_to_a_new_layerd_len40;
    public static final int KUnmarkArea = R.string.ios_with_the_eraser_instrument_you_can_unmark_overmarked_areasd_2_len64;
    public static final int KBrushRadius = R.string.ios_use_a_swipe_to_set_the_brush_radiusd_2_len40;
    public static final int KEraserRadius = R.string.ios_use_a_swipe_to_set_the_eraser_radiusd_len37;
    public static final int KFineTuneTheObject = R.string.ios_with_this_menu_options_you_can_finetune_the_objectd_len54;
    public static final int KDuplicateMergeMove = R.string.ios_duplicate_the_object_merge_it_with_the_background_or_move_to_another_photod_len79;

    public MoveMeHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public MoveMeHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        if (hint.match(KMarkUnmarkObject)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // Tablets in any orientation and phones in portrait share one offset. Only a phone in
            // landscape moves further: +30 dp left and -60 dp bottom, instead of +10 dp and -20
            // dp.
            if (isTablet() || getOrientation() == KOrientationPortrait) {
                hint.margin_left = KLeftMenuHintX + dpToPx(10);
                hint.margin_bottom = KLeftMenuHintY - dpToPx(20);
            } else {
                hint.margin_left = KLeftMenuHintX + dpToPx(30);
                hint.margin_bottom = KLeftMenuHintY - dpToPx(60);
            }
        } else if (hint.match(KShrinkArea)) {
            // The shrink hint uses the same margins on every device: 90 dp right and 190 dp
            // bottom.
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.RightBottom;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            hint.margin_right = dpToPx(90);
            hint.margin_bottom = dpToPx(190);
        } else if (hint.match(KCopyOrMove)) {
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Tablets use a RightTop arrow with a 190 dp top margin. Phones use a RightBottom
            // arrow with smaller margins, 60 dp right and 40 dp bottom.
            if (isTablet()) {
                hint.arrow_direction = ArrowDirection.RightTop;
                hint.margin_right = dpToPx(90);
                hint.margin_top = dpToPx(190);
            } else {
                hint.arrow_direction = ArrowDirection.RightBottom;
                hint.margin_right = dpToPx(60);
                hint.margin_bottom = dpToPx(40);
            }
        } else if (hint.match(KShrinkArea + KCopyOrMove)) {
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.RightTop;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            hint.margin_right = dpToPx(90);
            hint.margin_top = dpToPx(50);
        } else if (hint.match(KUnmarkArea)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            // There is no resetPosition here and only left and bottom are set, so the top and
            // right margins keep the Hint's existing values.
            if (isTablet()) {
                hint.margin_left = dpToPx(240);
                hint.margin_bottom = dpToPx(60);
            }
            else {
                hint.margin_left = dpToPx(130);
                hint.margin_bottom = dpToPx(45);
            }
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }
        else if (hint.match(KEraserRadius) || hint.match(KBrushRadius)) {
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            if (isSmallTablet() && getOrientation() == KOrientationPortrait) {
                hint.arrow_direction = ArrowDirection.RightBottom;
                hint.margin_right = dpToPx(90);
                hint.margin_bottom = dpToPx(200);
            }
            else {
                hint.arrow_direction = ArrowDirection.RightTop;
                hint.margin_right = dpToPx(90);
                hint.margin_top = dpToPx(120);
            }
        } else if (hint.match(KFineTuneTheObject)) {
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            // Placed exactly at the left-menu anchor with no offset.
            hint.margin_left = KLeftMenuHintX;
            hint.margin_bottom = KLeftMenuHintY;
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }
        else if (hint.match(KDuplicateMergeMove)) {
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.RightTop;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // isSmallTablet is tested before isTablet, so a small tablet never reaches the general
            // tablet branch. Only a small tablet in portrait switches the arrow to RightBottom,
            // with a 230 dp bottom margin.
            if (isSmallTablet()) {
                hint.margin_right = dpToPx(90);
                if (getOrientation() == KOrientationPortrait) {
                    hint.arrow_direction = ArrowDirection.RightBottom;
                    hint.margin_bottom = dpToPx(230);
                }
                else {
                    hint.margin_top = dpToPx(50);
                }
            } else if (isTablet()) {
                hint.margin_right = dpToPx(90);
                hint.margin_top = dpToPx(50);
            }
            else {
                hint.margin_right = dpToPx(60);
                hint.margin_top = dpToPx(20);
            }
        }
        // Hints that match no key reach the base class with their fields untouched.
        return super.createHintView(hint);
    }

    @Override
    public boolean needToUpdateOnOrientationChange() { return true; }

    @Override
    public boolean hasPartialApply() {
        return false;
    }
}
