/*
 * Dialog button handler that, whichever button is pressed, calls HandyPhotoSocial.likeUsOnFacebook
 * with the stored ViewCommon and ViewCommon.KDialogSelectOpen.
 */
package com.sydetro.handyphoto;

import android.content.DialogInterface;

class LikeOnFacebookListener implements DialogInterface.OnClickListener {

    final ViewCommon viewCommon;

    LikeOnFacebookListener(final ViewCommon viewCommon) {
	this.viewCommon = viewCommon;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
	HandyPhotoSocial.likeUsOnFacebook(viewCommon, ViewCommon.KDialogSelectOpen);
    }
}
