package com.sydetro.handyphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: launches the app as the launcher would, on a first run, and follows it to the editor's first screen
 * (mvn -B test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Starts the activity an intent names, as the system would. */
	static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("started " + cls.getName());
		return activity;
	}

	/** Lets the main looper run until the app starts another activity, for at most ten seconds. */
	static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 100; i++) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return null;
	}

	/** Grants the permissions the activity asked for, as a user would, and hands back the answer. */
	static void grantRequested(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null)
			return;
		shadowOf(activity).getNextStartedActivity(); // the request itself, to the permission controller
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
	}

	/**
	 * What a new process starts with. The app and its libraries keep these in statics, which outlive a test here:
	 * the engine stand-in's state (Robolectric calls no resetter of a shadow named in robolectric.properties), the
	 * storage path SystemOperations keeps, FileProvider's roots, made from the last test's storage folder, and the
	 * apps ActivityResolver found for an intent.
	 */
	static void newProcess() {
		ShadowHandyPhotoLib.reset();
		com.sydetro.handyphoto.utils.ActivityResolver.clearCache();
		SystemOperations.isAppInInternalStorage(RuntimeEnvironment.getApplication());
		try {
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the launch chain to the editor and does the GL thread's part; returns the editor. */
	static ViewCommon startToEditor() throws Exception {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		View ok = activity.findViewById(activity.getResources().getIdentifier("ta_splashok", "id", app.getPackageName()));
		if (ok != null) {
			ok.performClick();
			grantRequested(activity);
		}
		Intent next;
		while (!(activity instanceof ViewCommon) && (next = nextStarted()) != null)
			activity = launch(next);
		return drive((ViewCommon) activity);
	}

	/** Does the GL thread's part: the surface is created and sized, then a few frames are drawn. */
	static ViewCommon drive(ViewCommon editor) {
		editor.onSurfaceCreated(null, null);
		editor.onSurfaceChanged(null, 1080, 1920);
		for (int i = 0; i < 3; i++)
			editor.onDrawFrame(null);
		idle();
		return editor;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Lets the main looper and the app's threads run until the condition holds, for about ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		org.junit.Assert.assertTrue(condition.getAsBoolean());
	}

	/** A finger's tap: down and up on the view. */
	static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Starts the editor itself with storage access, as ViewFakeStart does, behind the licence check. */
	static ViewCommon editor(Intent intent) {
		newProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		intent.setClass(RuntimeEnvironment.getApplication(), ViewCommon.class);
		return drive(Robolectric.buildActivity(ViewCommon.class, intent).setup().get());
	}

	static void printVisibleButtons(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() != View.NO_ID && view.isClickable()) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println("button " + view.getResources().getResourceEntryName(view.getId()) + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printVisibleButtons(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		ViewCommon editor = startToEditor();
		System.out.println("first screen of " + editor.getClass().getName() + ":");
		printVisibleButtons(editor.findViewById(R.id.menuView));
	}
}
