/*
 * Drives the app's dialog screens under Robolectric: settings and the yes/no questions it asks,
 * the app chooser for mail and links, the about and tutorial screens, the statistics consent
 * dialog, the ad-free message and, on a tablet configuration, the rate button and the tell menu.
 * Most tests build the editor through StartApp first, open a screen from one of its buttons or by
 * intent, click views, then check stored preferences, result codes and the intents that come back.
 * Chooser tests register fake apps with the shadow package manager before launching the chooser,
 * so it has something to list. The chooser's result is then fed back by hand, with receiveResult,
 * to the screen that asked for it. Several checks read static state the app shares, such as
 * FlurryManager.UseFlurry, DialogSaveOpen.ResolvedIntent and the fields of ShadowHandyPhotoLib.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies a simulated Android framework, so activities are built, clicked and
 * finished without a device or emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

	/** Opens the screen that a button of the editor's first screen starts. */
	private static Activity open(ViewCommon editor, int button) throws Exception {
		// The click only records the started intent on the editor's shadow. The screen is then
		// built from that intent, so callers get the new activity rather than the editor.
		editor.findViewById(button).performClick();
		return StartApp.launch(StartApp.nextStarted());
	}

	/** Installs an app whose activity takes the intent. */
	private static void installApp(Intent intent, String pkg) {
		// Both an installed package and a resolve entry for the intent are registered, so a query
		// for the intent returns this app. Calling this twice with the same intent adds a second
		// entry, which the chooser tests rely on.
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.applicationInfo = p.applicationInfo;
		r.activityInfo.packageName = pkg;
		// The activity's package and name are built from pkg, so the component a chooser resolves
		// to carries the package that the tests compare against.
		r.activityInfo.name = pkg + ".Main";
		r.activityInfo.exported = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, r);
	}

	/**
	 * Casts without a check: an id that names a view other than a TextView throws
	 * ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsStoreTheStatisticsToggleAndAResolutionAndShowThemOnTheNextStart() throws Exception {
		// The statistics preference is read before the click, so the test holds whichever way it
		// starts. The click must flip FlurryManager.UseFlurry at once, not only the stored value.
		ViewCommon editor = StartApp.editor(new Intent());
		Activity settings = open(editor, R.id.btnSettings);
		assertTrue(settings instanceof DialogSettings);
		boolean statistics = Settings.getSendStatistics(settings);
		settings.findViewById(R.id.btnSendStatistics).performClick();
		assertEquals(!statistics, FlurryManager.UseFlurry);
		settings.findViewById(R.id.btnMaxResolution).performClick();
		// The resolution list is hidden until the button is clicked. The last child is chosen, and
		// its tag holds the resolution as an Integer.
		LinearLayout list = settings.findViewById(R.id.resolutionList);
		assertEquals(View.VISIBLE, list.getVisibility());
		View last = list.getChildAt(list.getChildCount() - 1);
		last.performClick();
		int chosen = (Integer) last.getTag();

		// A new DialogSettings instance has to read everything back from storage. The switch keeps
		// its boolean state in its tag, and the resolution text is the integer followed by ".0",
		// so a tag of 8 shows "8.0".
		Activity again = StartApp.launch(new Intent(editor, DialogSettings.class));
		assertEquals(!statistics, Settings.getSendStatistics(again));
		assertEquals(!statistics, again.findViewById(R.id.switcherSendStatistics).getTag());
		assertEquals(chosen, Settings.getMaxResolution(again, 0));
		assertEquals(chosen + ".0", text(again, R.id.txtNumMp));
	}

	@Test
	public void clearHistoryAndTurningHistoryOffAskFirst() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		// One history entry at 512 * 512 * 4 = 1,048,576 bytes is what the size label is expected
		// to show as "1.0 MB".
		ShadowHandyPhotoLib.image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		ShadowHandyPhotoLib.history.add("Open");
		Settings.setKeepHistory(editor, true);
		// Committed before the screen opens, so settings reads keep-history as on and shows the
		// clear-history panel.
		Settings.commit();
		Activity settings = open(editor, R.id.btnSettings);
		assertEquals("1.0 MB", text(settings, R.id.txtHistorySize));

		// Clearing does not happen at once. The click starts DialogYesNo for a result with request
		// code 100, and only the RESULT_OK fed back through receiveResult clears the history.
		settings.findViewById(R.id.btnClearHistory).performClick();
		IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(DialogYesNo.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(100, ask.requestCode);
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, ask.intent);
		// The size label updates asynchronously, so the test polls until it shows the
		// empty-history string resource.
		StartApp.waitFor(() -> text(settings, R.id.txtHistorySize).equals(settings.getString(R.string.ios_0d0_kb_len6)));

		// Turning history off asks with request code 200. A cancel must leave the setting on; only
		// a second click answered OK turns it off.
		settings.findViewById(R.id.btnKeepHistory).performClick();
		ask = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(200, ask.requestCode);
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_CANCELED, ask.intent);
		assertTrue(Settings.getKeepHistory(settings, false));
		settings.findViewById(R.id.btnKeepHistory).performClick();
		ask = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, ask.intent);
		// Accepting the question must also call hideHistoryButton on the native-library shadow and
		// hide the clear panel.
		StartApp.waitFor(() -> ShadowHandyPhotoLib.calls.contains("hideHistoryButton"));
		assertFalse(Settings.getKeepHistory(settings, true));
		assertEquals(View.GONE, settings.findViewById(R.id.panelClearHistory).getVisibility());
	}

	@Test
	public void chooserPagesTheAppsForAMailWithItsHeaderAndRemembersTheChoice() throws Exception {
		StartApp.editor(new Intent()); // the chooser ends the first screen's long operation when it closes
		// The about screen is launched straight from an intent, not from an editor button.
		Activity about = StartApp.launch(new Intent(RuntimeEnvironment.getApplication(), DialogAboutHandyPhoto.class));
		about.findViewById(R.id.btnEmailUs).performClick();
		// The email button starts the chooser for a result. The mail intent to resolve travels
		// inside it as a parcelable extra.
		Intent dialog = shadowOf(about).getNextStartedActivityForResult().intent;
		Intent mail = dialog.getParcelableExtra(DialogSaveOpen.KActionIntentKey);
		// Two apps are registered for that mail intent before the chooser launches, so it must
		// build exactly two buttons.
		installApp(mail, "org.mail.one");
		installApp(mail, "org.mail.two");
		Activity chooser = StartApp.launch(dialog);
		assertEquals(chooser.getString(R.string.ios_email_us_len8), text(chooser, R.id.openWithHeaderText));
		assertNotNull(((ImageView) chooser.findViewById(R.id.openWithHeaderIcon)).getDrawable());
		List<View> buttons = new ArrayList<>();
		// Buttons are found through their caption views under the page root (see findButtons), so
		// the count covers every page of the pager.
		findButtons(chooser.findViewById(R.id.pageViewRoot), buttons);
		assertEquals(2, buttons.size());
		((CheckBox) chooser.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
		// With don't-show-again checked, picking the second app finishes the chooser with
		// RESULT_OK and leaves the resolved intent in the static DialogSaveOpen.ResolvedIntent.
		buttons.get(1).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("org.mail.two", DialogSaveOpen.ResolvedIntent.getComponent().getPackageName());

		// The static is cleared so the second launch cannot reuse the value left by the first run.
		// With the choice remembered, that launch finishes at once and the about screen starts the
		// remembered app itself.
		DialogSaveOpen.ResolvedIntent = null;
		Activity again = StartApp.launch(dialog);
		assertTrue(again.isFinishing());
		shadowOf(about).receiveResult(dialog, shadowOf(again).getResultCode(), null);
		Intent started = shadowOf(about).getNextStartedActivity();
		assertEquals("org.mail.two", started.getComponent().getPackageName());
		// The mail body must carry device details, checked through its "Device model" text.
		assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("Device model"));
	}

	/**
	 * Walks the view tree depth first. Each view with the btnCaption id stands for one app button,
	 * and its parent, the clickable button, is collected. A caption's own children are not
	 * searched.
	 */
	private static void findButtons(View view, List<View> buttons) {
		if (view.getId() == R.id.btnCaption)
			buttons.add((View) view.getParent());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findButtons(((ViewGroup) view).getChildAt(i), buttons);
	}

	/** Runs the chooser that a screen asked for, with one app for the link, and returns what the screen starts with its answer. */
	private static Intent throughChooser(Activity screen) throws Exception {
		// The screen passed in is expected to have asked for the chooser with request code 503.
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(503, asked.requestCode);
		// Only one app is registered for the link, and the chooser's result code right after
		// launch is handed back, with no tap made.
		installApp((Intent) asked.intent.getParcelableExtra(DialogSaveOpen.KActionIntentKey), "org.viewer");
		Activity chooser = StartApp.launch(asked.intent);
		// Clears the recorded starts, so the intent read next is the one the screen starts in
		// answer to the result, not the chooser itself.
		shadowOf(screen).clearNextStartedActivities();
		shadowOf(screen).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.viewer", started.getComponent().getPackageName());
		return started;
	}

	@Test
	public void aboutShowsTheVersionOpensItsLinksThroughTheChooserAndCloses() throws Exception {
		StartApp.editor(new Intent());
		Activity about = StartApp.launch(new Intent(RuntimeEnvironment.getApplication(), DialogAboutHandyPhoto.class));
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The version text joins the package's versionName with the number 68 in parentheses.
		assertEquals("Version " + version + " (68)", text(about, R.id.tvVersion));
		about.findViewById(R.id.btnVisitWebsite).performClick();
		assertEquals(Intent.ACTION_VIEW, throughChooser(about).getAction());

		// With two apps for the link the chooser stays open. Tapping its transparent background
		// closes it, and the result it returns must make the about screen start nothing.
		about.findViewById(R.id.btnHandyPhotoTwitter).performClick();
		IntentForResult asked = shadowOf(about).getNextStartedActivityForResult();
		Intent link = asked.intent.getParcelableExtra(DialogSaveOpen.KActionIntentKey);
		installApp(link, "org.one");
		installApp(link, "org.two");
		Activity chooser = StartApp.launch(asked.intent);
		StartApp.tap(chooser.findViewById(R.id.dlgTransparentLayoutOpen));
		assertTrue(chooser.isFinishing());
		shadowOf(about).clearNextStartedActivities();
		shadowOf(about).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), null);
		assertNull(shadowOf(about).getNextStartedActivity());

		about.findViewById(R.id.btnCloseAbout).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void tutorialCardOpensItsVideoThroughTheChooserAndCloseCloses() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		Activity tutorials = open(editor, R.id.btnVideoTut);
		// Lets pending main-thread work run, so the pager and its indicators exist before they are
		// counted.
		StartApp.idle();
		ViewPager pager = tutorials.findViewById(R.id.pageViewTutorials);
		// The indicator row has one child for each page of the adapter.
		assertEquals(pager.getAdapter().getCount(), ((ViewGroup) tutorials.findViewById(R.id.tutorialsIndicatorsView)).getChildCount());
		View card = tutorials.findViewById(R.id.tutGeneralOverview);
		assertEquals(tutorials.getString(R.string.ios_general_overview_len16), text(tutorials, R.id.tutorialHeaderText));
		// A card click shows the progress layout while the chooser is asked for. It must be
		// invisible again once the chooser's answer has been handled.
		card.performClick();
		assertEquals(View.VISIBLE, tutorials.findViewById(R.id.ProgressLayout).getVisibility());
		assertEquals("www.youtube.com", throughChooser(tutorials).getData().getHost());
		assertEquals(View.INVISIBLE, tutorials.findViewById(R.id.ProgressLayout).getVisibility());

		tutorials.findViewById(R.id.btnCloseTutorials).performClick();
		assertTrue(tutorials.isFinishing());
	}

	@Test
	public void statisticsConsentIsStoredAndOnlyAYesLetsEventsBeLogged() {
		// Runs once answering yes and once answering no. The log is cleared each round, so the
		// FlurryAgent check sees only that round's events.
		for (boolean yes : new boolean[] {true, false}) {
			ShadowLog.clear();
			Activity dialog = Robolectric.buildActivity(UseFlurryDialog.class).setup().get();
			StartApp.idle();
			dialog.findViewById(yes ? R.id.btnYes : R.id.btnNo).performClick();
			StartApp.idle();
			assertTrue(dialog.isFinishing());
			assertEquals(yes, Settings.getSendStatistics(dialog));
			// Either answer marks the dialog as shown in this boolean preference.
			assertTrue(Settings.getBooleanPreference(dialog, "UseStatDialogHasBeenShowed", false));
			assertEquals(yes, FlurryManager.UseFlurry);
			// Only a yes may produce log lines under the FlurryAgent tag.
			assertEquals(yes, !ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
		}
	}

	@Test
	public void adFreeScreenShowsTheErrorFromItsExtrasAndATouchCloses() {
		// The screen reads its title mode from the IsError extra and its text from ErrorString.
		Intent error = new Intent(RuntimeEnvironment.getApplication(), DialogBuyAdFree.class)
				.putExtra("IsError", true).putExtra("ErrorString", "No connection");
		Activity dialog = Robolectric.buildActivity(DialogBuyAdFree.class, error).setup().get();
		assertEquals("Error", text(dialog, R.id.txtTitleAdFree));
		assertEquals("No connection", text(dialog, R.id.txtDescrAdFree));
		// A tap on the dialog layout finishes it with RESULT_FIRST_USER.
		StartApp.tap(dialog.findViewById(R.id.dlgDialogLayout));
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(dialog).getResultCode());

		// A copy of the intent with IsError false gives the plain message case; back also ends
		// that case with RESULT_FIRST_USER.
		Intent message = new Intent(error).putExtra("IsError", false);
		dialog = Robolectric.buildActivity(DialogBuyAdFree.class, message).setup().get();
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(dialog).getResultCode());
	}

	/** Native graphics: the menu sizes itself from the density its pictures are decoded at. */
	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onATabletRateOpensTheStoreAndTheTellMenuFansOutFacebookTwitterAndMail() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		editor.findViewById(R.id.btnRate).performClick();
		// Rate starts a market: URI that carries this app's package.
		assertEquals("market://details?id=" + editor.getPackageName(), shadowOf(editor).getNextStartedActivity().getDataString());

		ViewGroup main = editor.findViewById(R.id.mainLayout);
		// The menu is the last child of the main layout. With three items, children 0 to 2 are the
		// items and child 3 is the main button.
		PathMenu menu = (PathMenu) main.getChildAt(main.getChildCount() - 1);
		menu.getChildAt(3).performClick(); // the main button, in front of the items
		String[] hosts = {"www.facebook.com", "twitter.com"};
		// Each item must be visible once the menu opens, and a tap must ask for the chooser with
		// request code 503. The first two carry links to these hosts; the third carries a text
		// that contains the package name.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, menu.getChildAt(i).getVisibility());
			StartApp.tap(menu.getChildAt(i));
			IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
			assertEquals(503, asked.requestCode);
			Intent link = asked.intent.getParcelableExtra(DialogSaveOpen.KActionIntentKey);
			if (i < 2)
				assertEquals(hosts[i], link.getData().getHost());
			else
				assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(editor.getPackageName()));
		}
	}
}
