/*
 * Dialog button listener that opens the terms of use page through the held about activity's
 * openWebPage, whichever button was pressed; nothing opens when no app can view it.
 */
package com.sydetro.handyphoto;

import android.content.DialogInterface;

class TermsClickListener implements DialogInterface.OnClickListener
{
    final DialogAboutHandyPhoto activity;
    TermsClickListener(DialogAboutHandyPhoto openActivity)
    {
        activity = openActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.openWebPage("http://www.vendor.example/handyphoto/AppPass/tou.php");
    }
}
