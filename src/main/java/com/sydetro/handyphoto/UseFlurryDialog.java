/*
 * Activity that asks whether usage statistics may be sent. onCreate shows the layout, hides the
 * app title for some languages, locks phones to portrait, wires the yes and no buttons, and slides
 * the dialog in after 300 ms. Tapping either button stores the choice and a shown flag in Settings
 * and calls finish. finish first plays a slide-down animation and only closes the activity when
 * that animation ends.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.sydetro.handyphoto.utils.Fonts;

import java.util.Locale;

public class UseFlurryDialog extends Activity implements View.OnClickListener {
    private static final String KUseStatDialogHasBeenShowed = "UseStatDialogHasBeenShowed";

    /**
     * Always returns true; the stored shown flag is not read.
     */
    public static boolean hasBeenShowed(Context a_context) {
	return true;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.view_statistics_dialog);
	fixLocalization();
	try {
	    // Tablets keep any orientation; an exception here is logged and the screen still opens.
	    if (!ViewCommon.isThisATablet(this)) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	} catch (Exception ex) {
	    SystemOperations.e("UseFlurryDialog onCreate " + ex);
	    ex.printStackTrace();
	}

	View yes_button = findViewById(R.id.btnYes);
	if (yes_button != null) {
	    yes_button.setOnClickListener(this);
	    // The yes button starts drawn in its pressed state.
	    yes_button.setPressed(true);
	}

	View no_button = findViewById(R.id.btnNo);
	if (no_button != null) {
	    no_button.setOnClickListener(this);
	}

	Typeface font = Fonts.get(this, "fonts/Roboto-Medium.ttf");
	Fonts.applyFontToViewHierarchy((ViewGroup) findViewById(android.R.id.content), font);

	runShowAnimation();
    }

    private void runShowAnimation() {
	final View dialog = findViewById(R.id.dialogUseFlurry);
	if (dialog == null) {
	    return;
	}

	// The dialog stays hidden for 300 ms and then appears with the show_tutorials animation.
	dialog.setVisibility(View.GONE);

	new Handler().postDelayed(new Runnable() {

	    @Override
	    public void run() {
		dialog.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(UseFlurryDialog.this, R.anim.show_tutorials);
		dialog.startAnimation(anim);
	    }
	}, 300);

    }

    private void runHideAnimation(Animation.AnimationListener listener) {
	View dialog = findViewById(R.id.dialogUseFlurry);
	if (dialog == null) {
	    // With no dialog view, the listener is called directly with a null animation, so finish
	    // still closes the activity.
	    listener.onAnimationEnd(null);
	    return;
	}

	dialog.setVisibility(View.GONE);

	// Moves the dialog down by the full height of its parent.
	Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
	    Animation.RELATIVE_TO_PARENT, 1);
	anim.setDuration(300);
	anim.setAnimationListener(listener);

	dialog.startAnimation(anim);
    }

    private void fixLocalization() {

	// Compares only the language code, ignoring case; for German, Japanese, Dutch or Korean the
	// main title is hidden.
	String default_locale = getResources().getConfiguration().locale.getLanguage();
	String[] title_locales = new String[] { Locale.GERMAN.getLanguage(),
						Locale.JAPANESE.getLanguage(),
						"nl",
						Locale.KOREAN.getLanguage() };

	for (String title_locale : title_locales) {
	    if (title_locale.equalsIgnoreCase(default_locale)) {
		View main_title = findViewById(R.id.titleHandyPhoto);
		if (main_title != null) {
		    main_title.setVisibility(View.GONE);
		}
		break;
	    }
	}
    }

    @Override
    public void finish() {
	// Every finish call, including the one from onClick, runs the hide animation first; the real
	// finish is called only from onAnimationEnd.
	runHideAnimation(new Animation.AnimationListener() {

	    @Override
	    public void onAnimationStart(Animation animation) {
	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
		UseFlurryDialog.super.finish();
		// Tablets close with a fade, phones with the tutorial slide transitions.
		if (ViewCommon.isThisATablet(UseFlurryDialog.this)) {
		    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
		    overridePendingTransition(R.anim.show_tutorials, R.anim.hide_tutorials);
		}
	    }
	});
    }

    @Override
    public void onClick(final View view) {
	int cur_action_id = view.getId();
	if (cur_action_id != R.id.btnYes && cur_action_id != R.id.btnNo) {
	    return;
	}
	// Any other view id is ignored; yes stores true and no stores false, and the dialog is marked
	// as shown.
	Settings.setSendStatistics(this, cur_action_id == R.id.btnYes);
	Settings.setBooleanPreference(this, KUseStatDialogHasBeenShowed, true);
	Settings.commit();
	finish();
    }

}
