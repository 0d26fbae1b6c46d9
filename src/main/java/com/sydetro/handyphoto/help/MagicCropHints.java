/*
 * Lays out the crop tool's three help bubbles in createHintView, keyed by string resource id,
 * before the base class builds each view. Placement depends only on whether the device is a tablet
 * and never on orientation, and needToUpdateOnOrientationChange returns false.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.R;

public class MagicCropHints extends ToolHints {
    public static final int KChangeOrientation = R.string.ios_change_your_photos_orientation_aspect_ratio_or_angle_of_rotationd_len71;
    public static final int KDragToCrop = R.string.ios_drag_the_frame_to_crop_or_uncropd_len34;
    public static final int KSwipeToStraighten = R.string.ios_swipe_outside_the_frame_to_straighten_a_horizon_lined_2_len56;

    public MagicCropHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public MagicCropHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        // Read once up front, though only the straighten hint uses it.
        final boolean tablet = isTablet();
        if (hint.match(KChangeOrientation)) {
            hint.bubble_size = BubbleSize.Medium;
            hint.bubble_color = BubbleColor.Red;
            hint.arrow_direction = ArrowDirection.LeftBottom;
            // Sits exactly on the shared left-menu anchor, unlike the clone menu hint, which adds
            // offsets to it.
            hint.margin_left = KLeftMenuHintX;
            hint.margin_bottom = KLeftMenuHintY;
            hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else if (hint.match(KDragToCrop)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            hint.margin_left = dpToPx(100);
            hint.margin_bottom = dpToPx(160);
            hint.gravity = Gravity.CENTER;
        } else if (hint.match(KSwipeToStraighten)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.None;
            // Tablets anchor the bubble bottom-centre with a 120 dp left margin and an 80 dp
            // bottom margin; phones center it with a 20 dp top margin.
            if (tablet) {
                hint.margin_left = dpToPx(120);
                hint.margin_bottom = dpToPx(80);
                hint.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else {
                hint.margin_top = dpToPx(20);
                hint.gravity = Gravity.CENTER;
            }
        }
        return super.createHintView(hint);
    }

    @Override
    public boolean needToUpdateOnOrientationChange() { return false; }

    @Override
    public boolean hasPartialApply() {
        return false;
    }
}
