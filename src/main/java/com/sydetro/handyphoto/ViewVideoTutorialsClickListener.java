/*
 * Dialog button handler that shows the tutorials progress overlay and launches the DialogSaveOpen
 * chooser for its stored intent with request code 503, the same path viewTutorial takes.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class ViewVideoTutorialsClickListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final Intent action;

    ViewVideoTutorialsClickListener(Activity activity, Intent action) {

        this.activity = activity;
        this.action   = action;
    }

    @Override
    public void onClick(DialogInterface dlg, int id) {
            ViewVideoTutorials.StartLongOperation();
            activity.startActivityForResult(DialogSaveOpen.createDialog(activity,action,0,0),503);
    }

}
