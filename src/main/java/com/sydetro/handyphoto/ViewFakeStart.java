/*
 * Shows a brief splash layout, then after a 50 ms delay on a Handler bound to the creating thread
 * opens the screen from getStartIntent with a fade-in, and finishes itself so Back does not return
 * here.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ViewFakeStart extends Activity {

	private long SPLASH_DISPLAY_LENGTH = 50;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(com.sydetro.handyphoto.resources.R.LAYOUT.view_fake);
		startTheApp();
	}

	private void startTheApp() {
		new Handler().postDelayed(new Runnable() {
			public void run() {

				Intent intent = getStartIntent();
				startActivity(intent);
				overridePendingTransition(com.sydetro.handyphoto.resources.R.ANIM.fade_in, com.sydetro.handyphoto.resources.R.ANIM.hold);
				finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

	protected Intent getStartIntent() {
		return new Intent(this, ViewCommon.class);
	}

}
