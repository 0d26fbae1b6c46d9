/*
 * Dialog button listener that, whichever button was pressed, calls
 * HandyPhotoSocial.followUsOnTwitter from the held about activity with request code 503, so the
 * result reaches that activity's onActivityResult.
 */
package com.sydetro.handyphoto;

import android.content.DialogInterface;

class TwitterClickListener implements DialogInterface.OnClickListener
{
    final DialogAboutHandyPhoto activity;
    TwitterClickListener(DialogAboutHandyPhoto openActivity)
    {
        activity = openActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        HandyPhotoSocial.followUsOnTwitter(activity, 503);
    }
}
