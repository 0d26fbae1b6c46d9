/*
 * Dialog button listener that, whichever button was pressed, calls
 * HandyPhotoSocial.likeUsOnFacebook from the held about activity with request code 503, so the
 * result reaches that activity's onActivityResult.
 */
package com.sydetro.handyphoto;

import android.content.DialogInterface;

class FacebookClickListener implements DialogInterface.OnClickListener
{
    final DialogAboutHandyPhoto activity;

    FacebookClickListener(DialogAboutHandyPhoto openActivity)
    {
        activity = openActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        HandyPhotoSocial.likeUsOnFacebook(activity, 503);
    }
}
