/*
 * Positions the single main-button hint in the top-right corner with a RightTop arrow, then lets
 * the base class build the view. Only the tablet check affects the result, and no orientation
 * refresh is requested.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sydetro.handyphoto.R;

public class MainMenuHints extends ToolHints {
    public static final int KTapMainButton = R.string.ios_this_button_brings_up__the_main_tools_paletted_len47;

    public MainMenuHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public MainMenuHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        final boolean tablet = isTablet();
        if (hint.match(KTapMainButton)) {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;
            hint.arrow_direction = ArrowDirection.RightTop;
            // Tablets get larger offsets: 80 dp right and 40 dp top, against 55 dp and 25 dp on
            // phones.
            hint.margin_right = dpToPx(tablet ? 80 : 55);
            hint.margin_top = dpToPx(tablet ? 40 : 25);
            hint.gravity = Gravity.RIGHT | Gravity.TOP;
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
