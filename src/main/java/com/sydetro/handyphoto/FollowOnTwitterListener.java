/*
 * Dialog button handler that, whichever button is pressed, calls
 * HandyPhotoSocial.followUsOnTwitter with the stored ViewCommon and ViewCommon.KDialogSelectOpen.
 */
package com.sydetro.handyphoto;

import android.content.DialogInterface;

class FollowOnTwitterListener implements DialogInterface.OnClickListener {

    final ViewCommon viewCommon;

    FollowOnTwitterListener(final ViewCommon viewCommon) {
	this.viewCommon = viewCommon;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
	HandyPhotoSocial.followUsOnTwitter(viewCommon, ViewCommon.KDialogSelectOpen);
    }
}
