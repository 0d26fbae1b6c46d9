/*
 * Help hints for the filters tool with no custom layout: createHintView passes every Hint to the
 * base class unchanged. Its only tool-specific answers are the two flags: a refresh on orientation
 * change, and true for hasPartialApply.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class FiltersHints extends ToolHints {

    public FiltersHints(Context context, final ViewGroup root, boolean showShutoffButton) {
        super(context, root, showShutoffButton);
    }
    public FiltersHints(Context context, final ViewGroup root, final Animation fadeIn, final Animation fadeOut, boolean showShutoffButton) {
        super(context, root, fadeIn, fadeOut, showShutoffButton);
    }

    @Override
    protected View createHintView(Hint hint) {
        return super.createHintView(hint);
    }

    @Override
    public boolean needToUpdateOnOrientationChange() { return true; }

    @Override
    public boolean hasPartialApply() {
        return true;
    }
}
