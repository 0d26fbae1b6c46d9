/*
 * Dialog button listener that opens the privacy policy page through the held about activity's
 * openWebPage, whichever button was pressed; nothing opens when no app can view the link.
 */
package com.sydetro.handyphoto;

import android.content.DialogInterface;

class PrivacyPolicyClickListener implements DialogInterface.OnClickListener
{
    final DialogAboutHandyPhoto activity;
    PrivacyPolicyClickListener(DialogAboutHandyPhoto openActivity)
    {
        activity = openActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.openWebPage("http://www.vendor.example/handyphoto/AppPass/privacypolicy.php");
    }
}
