/*
 * Starts the app through splash and editor in Robolectric and checks what licence outcomes, screen
 * turns and Back do. LicenseChecker.refusal is a static choosing the refusal the check reports; it
 * is set back to NOT_LICENSED after each test. Exits are checked with isFinishing and the engine's
 * recorded calls after a call of onDrawFrame.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;
import com.pelmedex.RSPlashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void refuseAsUsual() {
		LicenseChecker.refusal = Policy.NOT_LICENSED;
	}

	@Test
	public void launchChainReachesTheFirstScreenAndDrivesTheEngine() throws Exception {
		ViewCommon editor = StartApp.startToEditor();
		assertTrue(editor instanceof GPNBOViewCommon);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btnGallery).getVisibility());
		// Each of these engine calls must appear at least once during start; containsAll ignores
		// order and repeats.
		assertTrue(ShadowHandyPhotoLib.calls.containsAll(Arrays.asList("init", "setShaderBinData", "initResources",
				"OnChangeOrientation", "SetScreenSize", "SetMargins", "step")));
	}

	@Test
	public void privacyOverlayExitClosesTheSplashAndALaterRunSkipsIt() {
		RSPlashActivity first = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
		// The splash's ids are looked up by name at run time.
		View exit = first.findViewById(first.getResources().getIdentifier("ta_splashexit", "id", first.getPackageName()));
		exit.performClick();
		assertTrue(first.isFinishing());

		RSPlashActivity later = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
		// No OK button means no privacy overlay on the later run. It goes straight to
		// GPNBOViewFakeStart and starts nothing else.
		assertNull(later.findViewById(later.getResources().getIdentifier("ta_splashok", "id", later.getPackageName())));
		assertEquals(GPNBOViewFakeStart.class.getName(), StartApp.nextStarted().getComponent().getClassName());
		assertNull(StartApp.nextStarted());
	}

	@Test
	public void unlicensedDialogClosesTheEditor() throws Exception {
		ViewCommon editor = StartApp.startToEditor();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(editor.getString(R.string.restore_access_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Restore access finishes the editor, releases engine resources and starts an ACTION_VIEW
		// intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle();
		editor.onDrawFrame(null);
		assertTrue(editor.isFinishing());
		assertTrue(ShadowHandyPhotoLib.calls.contains("destroyResources"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void retryRefusalChecksAgainAndTheFifthAttemptFinishes() throws Exception {
		Field counter = GPNBOViewCommon.class.getDeclaredField("COUNTER");
		counter.setAccessible(true);
		// COUNTER is a private static that counts check attempts; it is reset by reflection
		// because it outlives a single test.
		counter.setInt(null, 0);
		LicenseChecker.refusal = Policy.RETRY;
		ViewCommon editor = StartApp.startToEditor();
		// Four retries keep the editor open with a new retry dialog each time; the counter then
		// stands at 5 and the next frame finishes the editor.
		for (int attempt = 1; attempt < 5; attempt++) {
			assertFalse(editor.isFinishing());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(editor.getString(R.string.dialog_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.idle();
		}
		assertEquals(5, counter.getInt(null));
		editor.onDrawFrame(null);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void turningTheScreenKeepsTheEditor() {
		StartApp.newProcess();
		ActivityController<GPNBOViewCommon> controller = Robolectric.buildActivity(GPNBOViewCommon.class, new Intent()).setup();
		ViewCommon editor = StartApp.drive(controller.get());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same activity instance stays after the turn.
		assertSame(editor, controller.get()); // onConfigurationChanged turns it in place
	}

	@Test
	public void backOnTheFirstScreenExitsTheEditor() {
		ViewCommon editor = StartApp.editor(new Intent());
		// Back on the first screen needs no question: a frame later the editor finishes and frees
		// engine resources.
		editor.onBackPressed();
		editor.onDrawFrame(null);
		assertTrue(editor.isFinishing());
		assertTrue(ShadowHandyPhotoLib.calls.contains("destroyResources"));
	}
}
