/*
 * Drives the ad layer and the settings screen under Robolectric, with ProductServer answering the
 * configuration, image and report requests and recording every request it gets. Each setting the
 * ad layer reads is a SharedPreferences entry. Tests therefore either seed the entries directly or
 * let a configuration answer write them. They then check which splash type is taken, which views
 * and dialogs are added, which activities start and which requests are sent. Time moves only with
 * the main looper, so the banner and interstitial delays are checked to the millisecond.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmedex.AdInstanceID;
import com.pelmedex.AdInstanceImpl;
import com.qq.e.ads.banner2.UnifiedBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import example.ProductServer;

/** The ad layer (com.pelmedex) with the ad SDK and server stand-ins, and the settings & feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class AdLayerTest {
	/**
	 * Path of the configuration request, whose query the first test checks.
	 */
	private static final String CHECK = "/download/check.php";
	/**
	 * One day in milliseconds, 86,400,000. Moving the stored check time back by it makes the next
	 * getAdConfig ask again.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Empty callbacks, because the tests look at views, preferences and requests rather than at
	 * callback calls.
	 */
	private final AdInstanceImpl.AdCallback callback = new AdInstanceImpl.AdCallback() {
		public void onAdDismissed() {}
		public void onAdClicked() {}
		public void onAdFailed() {}
		public void onAdShow() {}
	};

	/** The app's background requests run at once on the caller's thread; their answers come on the main looper. */
	@Before
	public void tasksRunAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * A set-up activity whose content is an empty FrameLayout, giving container a parent to add
	 * to.
	 */
	private static Activity activity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
		return activity;
	}

	/**
	 * Each call adds a new box to the content, so each ad call gets its own parent and child
	 * counts start at zero.
	 */
	private static FrameLayout container(Activity activity) {
		FrameLayout box = new FrameLayout(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(box);
		return box;
	}

	/**
	 * The preferences named after the package, where the tests read and seed the ad layer's
	 * settings.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main looper tasks due within millis and advances its clock. idle(0) delivers
	 * answers that are already posted.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void configIsFetchedOnceADayStoredAndABrokenAnswerChangesNothing() throws Exception {
		try (ProductServer server = new ProductServer()) {
			server.put(CHECK, "{\"ad_type_splash\":1,\"pur_swt\":1,\"pur_mny1\":\"6\",\"require_permission\":true,\"qq_app2_key\":\"q\","
					+ "\"qq_splash2_id\":\"qs\",\"tt_key\":\"k1\",\"tt_banner_id\":\"b1\",\"tt_int_id\":\"i1\",\"tt_splash_id\":\"s1\","
					+ "\"promote\":[{\"url\":\"com.example.game\",\"img\":\"https://product.example/p/game.png\"}]}");
			Activity activity = activity();
			SharedPreferences prefs = prefs(activity);
			AdInstanceImpl.showSplashAd(activity, container(activity), callback); // asks for the config, starts the TT SDK
			idle(0);
			// Right after a stored answer the check is not repeated, so the server still holds one
			// request.
			AdInstanceImpl.getAdConfig(activity);
			assertEquals(1, server.requests.size());
			// The first query reports active=0, and the device id follows sd=.
			assertTrue(server.requests.get(0).startsWith(CHECK + "?pr=handyphoto&mt=0&sdk=28&active=0&sd="));
			assertEquals(1, prefs.getInt("ad_type_splash", 0));
			assertEquals("6", prefs.getString("pur_mny1", ""));
			assertTrue(prefs.getBoolean("require_permission", false));
			assertEquals("qs", prefs.getString("qq_splash2_id", ""));
			// Each promote entry is stored by index: its url as url0, and only the file name of
			// its img address as img0.
			assertEquals("com.example.game", prefs.getString("url0", ""));
			assertEquals("game.png", prefs.getString("img0", ""));
			assertEquals("k1", AdInstanceID.getTTKey(activity));
			assertEquals("b1", AdInstanceID.getTTBanner());
			assertEquals("s1", AdInstanceID.getTTSplash());

			prefs.edit().putLong("LastCheckTimestamp", System.currentTimeMillis() - DAY).commit();
			server.put(CHECK, "{\"ad_type_splash\":3,\"pur_mny1\":\"8\",\"no_ads_purchased\":true}");
			AdInstanceImpl.getAdConfig(activity);
			idle(0);
			// The second check reports active=1, and its answer overwrites the earlier values.
			assertTrue(server.requests.get(1).contains("&active=1&"));
			assertEquals(3, prefs.getInt("ad_type_splash", 0));
			assertEquals("8", prefs.getString("pur_mny1", ""));
			// With no_ads_purchased set, no ad may show, and the splash call refuses at once.
			assertFalse(AdInstanceImpl.okToShowAd(activity));
			assertFalse(AdInstanceImpl.showSplashAd(activity, container(activity), callback));

			prefs.edit().putLong("LastCheckTimestamp", System.currentTimeMillis() - DAY).commit();
			server.put(CHECK, "{\"pur_mny1\":");
			AdInstanceImpl.getAdConfig(activity);
			idle(0);
			// The cut-off answer was still requested as the third request, but every stored value
			// stays as it was.
			assertEquals(3, server.requests.size());
			assertEquals("8", prefs.getString("pur_mny1", ""));
		}
	}

	@Test
	public void splashTakesTheConfiguredSdkAndAlternatesInSwitchMode() {
		Activity activity = activity();
		FrameLayout box = container(activity);
		SharedPreferences prefs = prefs(activity);
		// Type 1 is shown and recorded as last_splash_type.
		prefs.edit().putInt("ad_type_splash", 1).commit();
		assertTrue(AdInstanceImpl.showSplashAd(activity, box, callback));
		idle(0);
		assertEquals(1, prefs.getInt("last_splash_type", 0));

		// Mode 2 makes each call take the other type than the last one: 1 gives 3, then 3 gives 1.
		prefs.edit().putInt("ad_mode_splash", 2).commit();
		AdInstanceImpl.showSplashAd(activity, box, callback);
		assertEquals(3, prefs.getInt("last_splash_type", 0));
		AdInstanceImpl.showSplashAd(activity, box, callback);
		assertEquals(1, prefs.getInt("last_splash_type", 0));
	}

	@Test
	public void bannerHasACloseIconThatReArmsItAndTheInterstitialFollowsItsDelay() {
		Activity activity = activity();
		FrameLayout box = container(activity);
		SharedPreferences prefs = prefs(activity);
		prefs.edit().putInt("banner_close_delay", 1000).putInt("int_close_delay", 2000).commit();
		// Resuming adds the banner and, at index 1, its close icon.
		AdInstanceImpl.activityResume(activity, box);
		idle(0);
		ImageView close = (ImageView) box.getChildAt(1);
		assertNotNull(close.getDrawable());
		// The tap removes both. After banner_close_delay of 1000 ms they are back, and the
		// interstitial dialog appears only once int_close_delay of 2000 ms has passed since the
		// tap.
		close.performClick();
		assertEquals(0, box.getChildCount());
		idle(1000);
		assertEquals(2, box.getChildCount());
		assertNull(ShadowDialog.getLatestDialog());
		idle(1000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// With ad_type 1 the banner added is a UnifiedBannerView.
		prefs.edit().putInt("ad_type", 1).commit();
		AdInstanceImpl.addBannerView(activity, box);
		idle(0);
		assertTrue(box.getChildAt(0) instanceof UnifiedBannerView);
	}

	@Test
	public void promotionImageIsDownloadedAndATapOpensTheStoreAndReportsIt() throws Exception {
		try (ProductServer server = new ProductServer()) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An 8 by 8 PNG served as the promote entry's image.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			server.put("/p/game.png", png.toByteArray());
			server.put(CHECK, "{\"promote\":[{\"url\":\"com.example.game\",\"img\":\"https://product.example/p/game.png\"}]}");
			Activity activity = activity();
			AdInstanceImpl.activityResume(activity, container(activity));
			idle(0);
			// The first resume fetches the configuration, whose answer lands on idle. By the end
			// of the second resume the image is saved under files/prompt, named by the last
			// segment of its address.
			AdInstanceImpl.activityResume(activity, container(activity));
			assertTrue(new File(activity.getFilesDir(), "prompt/game.png").exists());

			FrameLayout promotion = container(activity);
			AdInstanceImpl.addPromoteView(activity, promotion);
			// A tap opens the store page for the promoted package and sends a market report
			// carrying action=0 and the app's unique id.
			promotion.getChildAt(0).performClick();
			assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
			assertTrue(server.requests.contains("/market.php?fr=handyphoto&pr=com.example.game&mt=0&action=0&sd="
					+ AdInstanceImpl.getUniqueId(activity)));
		}
	}

	@Test
	public void purchasePageOpensEveryIntervalAndAnswersUnpaidAndTheDialogsShow() throws Exception {
		Activity activity = activity();
		SharedPreferences prefs = prefs(activity);
		// With pur_swt on and pur_dl_interval 2, the first call opens nothing and the second opens
		// the purchase page with pay_type noads.
		prefs.edit().putInt("pur_swt", 1).putInt("pur_dl_interval", 2).putInt("pay_dialog_show_time", 9).commit();
		AdInstanceImpl.showPurchaseDialog(activity, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		AdInstanceImpl.showPurchaseDialog(activity, false);
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals("noads", pay.getStringExtra("pay_type"));
		// The purchase page runs and leaves unpaid, so ads stay allowed.
		StartApp.launch(pay);
		assertTrue(AdInstanceImpl.okToShowAd(activity));

		FrameLayout box = container(activity);
		// With purchases switched on, the promote view leads to the purchase page rather than to
		// the store.
		AdInstanceImpl.addPromoteView(activity, box);
		box.getChildAt(0).performClick();
		assertEquals(pay.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());

		AdInstanceImpl.showNoNetworkDialog(activity); // its button ends the process: not pressed
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// With ad_switch at -1 the privacy dialog shows. Its positive button opens the privacy
		// page, and a second call shows no new dialog.
		prefs.edit().putInt("ad_switch", -1).commit();
		AdInstanceImpl.showPrivacyDialog(activity);
		AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
		privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("http://product.example/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
		AdInstanceImpl.showPrivacyDialog(activity);
		assertEquals(privacy, ShadowDialog.getLatestDialog());
	}

	@Test
	public void infoButtonOpensSettingsWithItsLinksAndFeedbackForm() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		editor.findViewById(R.id.btnInfo).performClick();
		// The info button starts the settings activity, which is run here from the started intent.
		Activity settings = StartApp.launch(StartApp.nextStarted());
		// In the settings panel, children 0 and 1 open the privacy and user pages, child 3 is the
		// form with text fields at 1 and 3, and child 4 submits.
		ViewGroup panel = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
		panel.getChildAt(0).performClick();
		assertEquals("http://product.example/privacy/handyphoto.html", shadowOf(settings).getNextStartedActivity().getDataString());
		panel.getChildAt(1).performClick();
		assertEquals("http://product.example/user/handyphoto.html", shadowOf(settings).getNextStartedActivity().getDataString());

		ViewGroup form = (ViewGroup) panel.getChildAt(3);
		((EditText) form.getChildAt(1)).setText("crash");
		// While the second field is empty, the form is refused with a toast and the screen stays.
		// Once both fields are filled, a different toast shows and the screen finishes.
		panel.getChildAt(4).performClick();
		assertEquals("请正确完整填写反馈信息", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		((EditText) form.getChildAt(3)).setText("me@example.com");
		panel.getChildAt(4).performClick();
		assertEquals("提交成功，谢谢反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}
}
