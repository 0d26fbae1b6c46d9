/*
 * Positions the retouch tool's help bubbles in createHintView, keyed by string resource id, then
 * hands the Hint to the base class to build the view. Besides the tablet and orientation checks,
 * the two left-menu hints shift their text vertically when the device locale's language is German;
 * the locale is read through the root view's context. needToUpdateOnOrientationChange returns true
 * for this tool.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.R;

import java.util.Locale;

public class RetouchHints extends ToolHints {
    public static final int KMarkUnwantedObject = R.string.ios_mark_an_unwanted_object_by_brushing_or_lassoingd_len48;
    /**
     * KUnmarkArea and KSwipeToSetEraserRadius use the same resources as the move tool's unmark and
     * eraser hints.
     */
    public static final int KUnmarkArea = R.string.ios_with_the_eraser_instrument_you_can_unmark_overmarked_areasd_2_len64;
    public static final int KTapToRemove = R.string.ios_tap_on_the_screen_to_remove_the_objectd_2_len42;
    public static final int KSwipeToSetBrushRadius = R.string.ios_use_a_swipe_to_set_the_brush_radiusd_len38;
    public static final int KSwipeToSetEraserRadius = R.string.ios_use_a_swipe_to_set_the_eraser_radiusd_len37;

    public RetouchHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public RetouchHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        if (hint.match(KMarkUnwantedObject)) {
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
            hint.margin_left = KLeftMenuHintX;
            hint.margin_bottom = KLeftMenuHintY;
            // Phones shift from the anchor: left becomes KLeftMenuHintX plus 10 dp and bottom
            // becomes KLeftMenuHintY minus 20 dp, matching the move tool's portrait offset.
            if (!isTablet()) {
                hint.margin_left += dpToPx(10);
                hint.margin_bottom -= dpToPx(20);
            }
            // Compares only the language code, ignoring case, so German with any region qualifies.
            // The offset is a raw 7 and is not passed through dpToPx.
            if (getRoot().getContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage())) {
                hint.text_vertical_offset = 7;
            }
        }
         else if (hint.match(KUnmarkArea)) {
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // The tablet bottom margin is 80 dp here, against 60 dp in the move tool's unmark
            // hint.
            if (isTablet()) {
                hint.margin_left = dpToPx(240);
                hint.margin_bottom = dpToPx(80);
            }
            else {
                hint.margin_left = dpToPx(130);
                hint.margin_bottom = dpToPx(45);
            }
            // Same German check as above, with a larger raw offset of 10.
            if (getRoot().getContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage())) {
                hint.text_vertical_offset = 10;
            }
        }
        else if (hint.match(KTapToRemove)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            hint.gravity = Gravity.CENTER;
            // The chained assignment gives all four margins the same dpToPx(10).
            hint.margin_right = hint.margin_left = hint.margin_top = hint.margin_bottom = dpToPx(10);
        }
        else if (hint.match(KSwipeToSetBrushRadius) || hint.match(KSwipeToSetEraserRadius)) {
            hint.resetPosition();
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Red;
            hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Small tablet in portrait gets a RightBottom arrow and a 170 dp bottom margin. Every
            // other device gets a RightTop arrow and a 100 dp top margin. The right margin is 90
            // dp in both.
            if (isSmallTablet() && getOrientation() == KOrientationPortrait) {
                hint.arrow_direction = ArrowDirection.RightBottom;
                hint.margin_right = dpToPx(90);
                hint.margin_bottom = dpToPx(170);
            }
            else {
                hint.arrow_direction = ArrowDirection.RightTop;
                hint.margin_right = dpToPx(90);
                hint.margin_top = dpToPx(100);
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
