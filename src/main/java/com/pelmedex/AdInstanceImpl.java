/*
 * Drives ads, promotion tiles and purchase prompts for an Android activity through static methods,
 * using the QQ and TT ad SDKs as primary and fallback sources. Lifecycle entry points
 * (activityResume, activityPause, activityDestroy, showSplashAd) start a once-per-day config
 * fetch, and applyConfig copies its JSON into the package-named SharedPreferences. Nearly every
 * other method reads its switches, ad types, delays and IDs back from those preferences. The
 * pick*Type methods choose which SDK to load from the stored types and the last SDK used, and each
 * load failure calls them again with isRetry to get a fallback. Interstitials repeat through a
 * main-looper Handler, while banners and interstitials are reloaded by delayed runnables when no
 * show callback arrives. Mutable state lives in static fields shared across all calls and SDK
 * callbacks.
 */
package com.pelmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInstanceImpl {

    /**
     * Tag for every log line in this class; videoLogTag is used only by the interstitial video
     * callbacks.
     */
    static String logTag = "AdInstanceImpl";
    private static String videoLogTag = "AdInstanceImpl";
    /**
     * Values for the ADMODE_* preferences. With AD_MODE_SWITCH the pick*Type methods move away
     * from the SDK used last time; with AD_MODE_ONLY they keep the configured type unless
     * retrying.
     */
    public static final int AD_MODE_ONLY = 1;
    public static final int AD_MODE_SWITCH = 2;

    /**
     * SDK codes stored in the ADTYPE_* and last_*_type preferences, where a stored 0 means unset
     * and is replaced by a default in the pick*Type methods. Only QQ_ADTYPE and TT_ADTYPE have
     * loaders here, so any other non-negative pick result takes the TT path in addBannerView,
     * doShowIntAd and showSplashAd.
     */
    public static final int QQ_ADTYPE = 1;
    public static final int OPPO_ADTYPE = 2;
    public static final int TT_ADTYPE = 3;

    /**
     * Set by the first qualifying network error in an interstitial cycle, so handleNetworkError
     * shows the dialog on the second one; doShowIntAd clears it at the start of each cycle.
     */
    private static boolean networkErrorShown = false;
    /**
     * Cache for getUniqueId; null until its first call in this process.
     */
    private static String uniqueId = null;

    /**
     * When true, the pick*Type methods choose OPPO_ADTYPE where no secondary type is configured,
     * and banner and interstitial picks allow a second retry. With false, each banner or
     * interstitial sequence gets at most one fallback.
     */
    private static boolean preferSecondary = false;  // Config to enable prefer setting of SDK

    /**
     * Preference keys that applyConfig copies from the config JSON; the *_DELAY_SEC constants are
     * the defaults used when a delay key is missing.
     */
    public static final String INT_CLOSE_DELAY = "int_close_delay";
    public static final String BANNER_CLOSE_DELAY = "banner_close_delay";
    /**
     * Used as milliseconds by sendMessageDelayed in showIntAd: 30 * 6000 = 180000 ms.
     */
    public static final int INT_CLOSE_DELAY_SEC = 30 * 6000;  // 3 minutes
    /**
     * Also milliseconds; passed to postDelayed when a TT banner's close button is tapped.
     */
    public static final int BANNER_CLOSE_DELAY_SEC = 50000; // banner reshow interval
    public static final String UPDATE_APK = "up_ak";
    public static final String PURCHASE_SWITCH = "pur_swt";
    public static final String PURCHASE_DIALOG_INTERVAL = "pur_dl_interval";

    public static final String PURCHASE_NO_ADS_MONEY = "pur_mny1";
    public static final String PURCHASE_UNLOCK_ALL_MONEY = "pur_mny2";
    public static final String NO_ADS_PURCHASED = "no_ads_purchased";
    public static final String UNLOCK_ALL_PURCHASED = "unlock_all_purchased";
    public static final String ADTYPE = "ad_type";
    public static final String ADTYPE_SPLASH = "ad_type_splash";
    public static final String ADTYPE_INT = "ad_type_int";
    public static final String ADTYPE_1 = "ad_type_1";
    public static final String ADTYPE_INT_1 = "ad_type_int_1";
    public static final String ADTYPE_SPLASH_1 = "ad_type_splash_1";
    public static final String ADMODE_SPLASH = "ad_mode_splash";
    public static final String ADMODE_INT = "ad_mode_int";
    public static final String ADMODE_BANNER = "ad_mode_banner";

    /**
     * Single receiver for package-install broadcasts. reportInstallAction creates it and registers
     * it on the application context, and activityDestroy releases it.
     */
    static AppInstallReceiver installReceiver = null;

    /**
     * Full image URLs that applyConfig collects from the promote list; downloadPromptImages drains
     * them on the next activityResume.
     */
    private static ArrayList<String> promoteImageUrls = new ArrayList<>();

    /**
     * Unregisters the receiver from the same application context it was registered on. A later
     * openMarket install request registers a fresh one.
     */
    public static void activityDestroy(Activity activity) {

        if (installReceiver != null) {
            Log.d(logTag, "activityDestroy");
            activity.getApplicationContext().unregisterReceiver(installReceiver);
            installReceiver = null;
        }
    }

    /**
     * Drops the QQ banner, marks the activity as backgrounded and cancels the pending
     * interstitial, so neither doShowIntAd nor the 5-second TT watchdogs act while paused. A TT
     * banner view is left in its container.
     */
    public static void activityPause(Activity activity) {
        if (qqBannerView != null) {
            qqBannerView.destroy();
            qqBannerView = null;
        }
        adVisible = false;
        intAdHandler.removeMessages(0);
    }

    /**
     * getAdConfig only starts an async request, so the images downloaded here come from a config
     * applied on an earlier resume. The interstitial scheduled next reads INT_CLOSE_DELAY from
     * whatever is stored now. showIntAd only posts a delayed message, so setting adVisible after
     * it still takes effect before doShowIntAd runs.
     */
    public static void activityResume(final Activity activity, final ViewGroup viewGroup) {

        getAdConfig(activity);

        downloadPromptImages(activity);
        showUpgradeDialog(activity);
        showIntAd(activity);

        adVisible = true;  // allow ads be shown again

        addBannerView(activity, viewGroup);

        setImmersiveMode(activity);
    }

    /**
     * True from activityResume until activityPause. While it is false, doShowIntAd and the TT
     * no-render watchdogs do nothing.
     */
    static boolean adVisible = true;

    /**
     * Container from the last addBannerView, kept so that onNoAdsPayd can empty it.
     */
    private static ViewGroup bannerContainer = null;
    /**
     * Counts banner retries within one addBannerView sequence. pickBannerType resets it on a first
     * try and returns -1 once it passes 1, or passes 2 when preferSecondary is set.
     */
    private static int bannerRetryCount = 0;
    /**
     * The live QQ banner, shared with its listener's onADReceive; activityPause destroys and
     * clears it.
     */
    private static UnifiedBannerView qqBannerView = null;

    /**
     * Stores the container, then loads from whichever SDK pickBannerType chooses for a first try;
     * a negative type loads nothing. Failures inside either loader call pickBannerType again with
     * isRetry to switch SDKs.
     */
    public static void addBannerView(final Activity activity, final ViewGroup viewGroup) {

        if (!okToShowAd(activity)) return;

        bannerContainer = viewGroup;
        Log.d(logTag, "addBannerView");

        int bannerType = pickBannerType(activity, false /* first try */);
        if (bannerType == QQ_ADTYPE)
            addQQBanner(activity, viewGroup);
        else if (bannerType>=0)
            addTTBanner(activity, viewGroup);
    }

    /**
     * Fills a small slot. When ads are on or removal was bought, it adds a no-ads button if a
     * purchase prompt has been reached (can_show_noads) and nothing is bought yet, and otherwise
     * tries a promotion tile. If neither is added, it falls back to a settings button. Example:
     * ads on, can_show_noads false, no promotions stored → showPromote returns false → settings
     * button.
     */
    public static void addPromoteView(Activity activity, ViewGroup viewGroup) {

        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean canShowPurchase = mPfs.getBoolean("can_show_noads", false);
        boolean noAdsPurchased = mPfs.getBoolean(NO_ADS_PURCHASED, false);
        if (okToShowAd(context) || noAdsPurchased) {
            if (canShowPurchase && !noAdsPurchased) {
                showNoAds(activity, viewGroup);
                return;
            } else {
                if (showPromote(activity, viewGroup)) return;
            }
        }
        showSettingsButton(activity, viewGroup);
    }

    /**
     * Decodes an asset image and returns null when the asset can't be opened or decoded.
     * showSettingsButton checks for null, while showNoAds passes the result straight to its
     * ImageView.
     */
    private static Bitmap loadAssetBitmap(Activity activity, String fileName) {
        AssetManager am = activity.getResources().getAssets();
        Bitmap bitmap = null;

        try {
            InputStream is = am.open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Receives a UrlTask body on the main thread; the string is empty when the request failed or
     * returned a status other than 200.
     */
    public static interface Callback {
        public void onResponse(String response);
    }

    /**
     * Splash outcome listener passed to showSplashAd. The loaders call onAdDismissed when the
     * splash ends or is skipped, and onAdClicked on clicks. onAdFailed is called when no fallback
     * SDK is left or TT returns no splash view.
     */
    public static interface AdCallback {
        public void onAdDismissed();
        public void onAdClicked();
        public void onAdFailed();
        public void onAdShow();
    }

    /**
     * Runs fetchUrl off the main thread and hands the result to mCallback in onPostExecute. With
     * no callback, as in reportInstallAction, the request still goes out and its response is
     * dropped.
     */
    public static class UrlTask extends AsyncTask<String, Void, String> {
        public Callback mCallback = null;

        @Override
        protected String doInBackground(String... params) {
            return fetchUrl(params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            if (mCallback != null) {
                mCallback.onResponse(response);
            }
        }
    }

    /**
     * Downloads each URL in turn through downloadPromptImg. activity must be set before execute,
     * because it supplies the files directory.
     */
    public static class DownloadImgTask extends AsyncTask<ArrayList<String>, Void, String> {
        Activity activity = null;

        @Override
        protected String doInBackground(ArrayList<String>... lists) {
            Log.d(logTag, "DownTask doInbackground");
            ArrayList<String> urls = lists[0];
            for (String url : urls) {
                downloadPromptImg(activity, url);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Hands a copy of the pending URLs to a background task, then empties the shared list so each
     * batch is fetched once. The clone keeps the task's list unaffected by later additions from
     * applyConfig.
     */
    private static void downloadPromptImages(Activity activity) {
        if (promoteImageUrls.isEmpty()) return;

        ArrayList<String> urls = (ArrayList<String>) promoteImageUrls.clone();
        DownloadImgTask task = new DownloadImgTask();
        task.activity = activity;
        task.execute(urls);
        promoteImageUrls.clear();
    }

    /**
     * Fisher–Yates shuffle using the shared Random: each step swaps position i-1 with a random
     * index in [0, i). For length 3: i=3 swaps index 2 with one of 0..2, i=2 swaps index 1 with 0
     * or 1, and i=1 leaves index 0 in place.
     */
    public static <T> void shuffle(T[] array) {
        for (int i = array.length; i > 0; i--)
            swap(array, random.nextInt(i), i - 1);
    }

    public static <T> void swap(T[] array, int i, int j) {
        T temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }

    /**
     * Synchronous GET with 60-second connect and read timeouts; the body is read line by line and
     * joined without line separators. Any non-200 status or exception yields an empty string, so
     * callers can't tell a failure from an empty body. Network calls aren't allowed on the Android
     * main thread, which is why UrlTask runs this in the background.
     */
    private static String fetchUrl(String url) {
        String response = "";

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL urlToFetch = new URL(url);
            connection = (HttpURLConnection)urlToFetch.openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder strBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line);
                }
                response = strBuilder.toString();
            }
        } catch (Exception e) {
            Log.d(logTag, "urlRequest Exception : " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                }
            }
        }

        return response;
    }

    /**
     * Retry counter for pickIntType, reset whenever a new interstitial cycle picks a type.
     */
    static int intRetryCount = 0;
    /**
     * pickSplashType sets this to whether its call was a retry, and a second retry while it is
     * true returns -1. This allows one splash fallback per showSplashAd.
     */
    static boolean splashLoading = false;

    /**
     * Main-thread handler whose message 0 carries the activity in obj. showIntAd keeps at most one
     * such message pending, and activityPause removes it.
     */
    private static Handler intAdHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            doShowIntAd((Activity)message.obj);
        }
    };

    /**
     * Runs when the scheduled interstitial message fires and gives up when ads are off or the
     * activity is paused. After that, a new cycle is scheduled only when an interstitial closes or
     * the activity resumes. Clearing networkErrorShown here limits the no-network dialog to two
     * failures within one cycle.
     */
    public static void doShowIntAd(Activity activity) {
        if (!AdInstanceImpl.okToShowAd(activity)) return;
        if (!adVisible) return;  // caller is not at foreground mode

        networkErrorShown = false;
        Log.d(logTag, "Show int ad");

        int intType = pickIntType(activity, false);
        if (intType == QQ_ADTYPE) {
            showQQInterstitial(activity);
        } else if (intType >= 0) {
            showTTInterstitial(activity);
        }
    }

    /**
     * Saves one promotion image under files/prompt and skips URLs already saved. The name taken
     * from the URL keeps its leading slash, which File(parent, child) treats as relative, so
     * a/b/p.png is written as prompt/p.png, the same name applyConfig stores for showPromote. The
     * image is re-encoded as PNG whatever its source format, and failures are only printed.
     */
    public static void downloadPromptImg(Activity at, String imgUrl){
        try {
            File promptDir = new File(at.getFilesDir(), "prompt");
            if (!promptDir.exists()) promptDir.mkdir();
            String promptName = imgUrl.substring(imgUrl.lastIndexOf("/"));
            File writeImgFile = new File(promptDir, promptName);
            if (writeImgFile.exists()) return;
            HttpURLConnection conn = (HttpURLConnection)new URL(imgUrl).openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();
            final Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close(); is = null;
            // Undecodable data leaves no file behind, so a later call tries the download again.
            if (bitmap == null) return;

            FileOutputStream fos = new FileOutputStream(writeImgFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Log.d(logTag, "downloadImg sucess ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a random promotion index whose app is not installed, trying indexes in shuffled
     * order and skipping entries with a blank img or url. If every valid entry is installed, the
     * first shuffled index is returned anyway; -1 comes only when promote_count is 0. Example:
     * count 3, shuffle gives [2,0,1], app 2 installed and app 0 not → returns 0.
     */
    private static int pickPromoteIndex(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Count written by applyConfig from the promote list.
        int nPromoteCount = mPfs.getInt("promote_count", 0);
        if (nPromoteCount == 0) return -1;

        Integer[] arr = new Integer[nPromoteCount];  // shuffled indexes
        for (int i=0; i<nPromoteCount; ++i) arr[i] = i;
        shuffle(arr);

        for (int i=0; i<nPromoteCount; ++i) {
            int index = arr[i];
            String imgName = mPfs.getString("img" + index, "");
            String urlName = mPfs.getString("url" + index, "");
            if (imgName.isEmpty() || urlName.isEmpty()) continue;
            try {
                ApplicationInfo info = pm.getApplicationInfo(urlName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return index;
            }
        }
        return arr[0];
    }

    /**
     * Shows the chosen promotion image in the slot, and a tap opens its app or store page. It
     * returns false without adding a view when there is no index, no saved file or an undecodable
     * image, so addPromoteView can fall back. The container is remembered, even on false, so
     * removePromtView can clear it.
     */
    static private boolean showPromote(final Activity activity, ViewGroup viewGroup) {

        promptContainer = viewGroup;
        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int index = pickPromoteIndex(activity);
        if (index == -1) return false;

        String imgName = mPfs.getString("img" + index, "");
        String urlName = mPfs.getString("url" + index, "");
        if (imgName.isEmpty() || urlName.isEmpty()) return false;

        File promptDir = new File(activity.getFilesDir(), "prompt");
        if (!promptDir.exists()) return false;
        File readImgFile = new File(promptDir, imgName);

        Uri uri = Uri.fromFile(readImgFile);
        Bitmap bitmap = null;
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) return false;
        if (bitmap.getWidth()<=0) return false;

        final String gourl = urlName;
        ImageView promoteButton = new ImageView(activity);
        promoteButton.setImageBitmap(bitmap);
        float scale = activity.getResources().getDisplayMetrics().density;
        // Left and bottom padding of 6 dp, converted with the display density, e.g. 18 px at
        // density 3; showSettingsButton and showNoAds do the same.
        viewGroup.setPadding((int)(scale * 6), 0,0, (int)(scale * 6));
        viewGroup.addView(promoteButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        promoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMarket(activity, gourl, false);
            }
        });

        return true;
    }

    /**
     * bannerShown and intShown are set by the TT show callbacks and read by the 5-second
     * watchdogs. The *Reshown flags limit each watchdog to one plain TT reload before it falls
     * back to QQ.
     */
    static boolean bannerShown = false;
    static boolean bannerReshown = false;
    private static boolean intShown = false;
    private static boolean intReshown = false;

    /**
     * Counts only errors with code 3001 or 3003 and one fixed message text, or whose message
     * mentions UnknownHostException; others return at once. The first such error in a cycle only
     * sets networkErrorShown, and the second shows showNoNetworkDialog. Example: QQ fails with
     * UnknownHostException (flag set, TT fallback), then TT fails the same way → dialog.
     */
    private static void handleNetworkError(final int errorCode, final String errorMsg, Activity activity) {

        if (!((errorCode == 3003 || errorCode == 3001) && errorMsg.equals("网络不可用")) && !errorMsg.contains("UnknownHostException"))
            return;

        if (!networkErrorShown) {
            networkErrorShown = true;
        }
        else {
            showNoNetworkDialog(activity);
        }
    }

    /**
     * Records QQ as the last banner type before loading, so a retry pick sees it and moves to TT.
     * IDs come from the stored config when both are set, and otherwise from AdInstanceID. The view
     * is added only in onADReceive; on failure, only a TT retry result triggers addTTBanner.
     */
    private static View addQQBanner(final Activity activity, final ViewGroup viewGroup) {

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        mPfs.edit().putInt("last_banner_type", QQ_ADTYPE).commit();
        String qqApp2Key = mPfs.getString("qq_app2_key", "");
        String qqBanner2Id = mPfs.getString("qq_banner2_id", "");
        if (qqBanner2Id.isEmpty() || qqApp2Key.isEmpty()) {
            qqApp2Key = AdInstanceID.getQQKey();
            qqBanner2Id = AdInstanceID.getQQBanner();
            Log.d(logTag, "getQQBannerView key not set");
        }
        qqBannerView = new UnifiedBannerView(activity, qqApp2Key, qqBanner2Id, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                Log.d(logTag, "getQQBannerView onNoAD" + adError.getErrorMsg());
                int retryType = pickBannerType(activity, true);
                if (retryType == TT_ADTYPE) {
                    addTTBanner(activity, viewGroup);
                }
            }

            @Override
            public void onADReceive() {
                Log.d(logTag, "getQQBannerView onADReceive");
                if (qqBannerView != null) {
                    Point screenSize = new Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Empties the slot and removes all children from any earlier parent of the
                    // banner, since a view can have only one parent. The banner is then added
                    // unless removal was paid for.
                    viewGroup.removeAllViews();
                    ViewParent vp = ((FrameLayout)qqBannerView).getParent();
                    ViewGroup p = (ViewGroup) vp;
                    if (vp != null) p.removeAllViews();

                    if (!noAdsPaid) viewGroup.addView(qqBannerView, fl);
                }
            }

            @Override
            public void onADExposure() {
                Log.d(logTag, "getQQBannerView onADExposure");
            }

            @Override
            public void onADClosed() {
                // Closing a QQ banner is one more call counted by showPurchaseDialog.
                showPurchaseDialog(activity, false);
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {
            }

            @Override
            public void onADClicked() {
            }

        });

        qqBannerView.loadAD();
        return qqBannerView;
    }

    static class PurchaseMsgStruct {

    }

    /**
     * In-memory flag set by onNoAdsPayd; the banner callbacks check it before adding a view.
     * okToShowAd reads the persisted NO_ADS_PURCHASED preference instead.
     */
    static boolean noAdsPaid = false;

    /**
     * Container of the no-ads button. showPurchaseDialog uses it to tell whether the button has
     * been shown in this process.
     */
    private static ViewGroup noAdsContainer = null;

    /**
     * Called once removal is bought; empties the banner and no-ads containers. Banner loads
     * already in flight still run, but their success callbacks leave the ad view out because
     * noAdsPaid is now true.
     */
    public static void onNoAdsPayd() {
        noAdsPaid = true;
        Log.d(logTag, "HH onPurchaseFinished");

        if (bannerContainer != null) { bannerContainer.removeAllViews(); }
        if (noAdsContainer != null) { noAdsContainer.removeAllViews(); }
    }

    /**
     * Copies each recognised key from the config JSON into preferences; a missing key leaves the
     * stored value unchanged. Some keys are committed at once and the rest by the final commit,
     * which runs even after a JSONException, so keys read before a bad value are kept. An empty
     * response from a failed fetch throws in the constructor and changes nothing.
     */
    private static void applyConfig(final Activity activity, final String response) {

        Context context = activity;
        SharedPreferences.Editor mPfsEdior = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        try {
            JSONObject jsonConf = new JSONObject(response);
            Log.d(logTag, "processConfig");

            if (jsonConf.has("ad_switch")) {
                int nads = jsonConf.getInt("ad_switch");
                mPfsEdior.putInt("ad_switch", nads).commit();
                Log.d(logTag, "getSwitch:" + nads);
            }
            if (jsonConf.has("newsdk_version")) {
                int newsdk = jsonConf.getInt("newsdk_version");
                mPfsEdior.putInt("newsdk_version", newsdk).commit();
                Log.d(logTag, "new sdk:" + newsdk);
            }
            if (jsonConf.has("require_permission")) {
                boolean permission = jsonConf.getBoolean("require_permission");
                mPfsEdior.putBoolean("require_permission", permission);
                Log.d(logTag, "require_permission:" + permission);
            }
            if (jsonConf.has(ADTYPE)) {
                int nType = jsonConf.getInt(ADTYPE);
                mPfsEdior.putInt(ADTYPE, nType).commit();
            }
            if (jsonConf.has(ADTYPE_1)) {
                int nType = jsonConf.getInt(ADTYPE_1);
                mPfsEdior.putInt(ADTYPE_1, nType).commit();
            }
            if (jsonConf.has(INT_CLOSE_DELAY)) {
                int nType = jsonConf.getInt(INT_CLOSE_DELAY);
                mPfsEdior.putInt(INT_CLOSE_DELAY, nType);
            }
            if (jsonConf.has(BANNER_CLOSE_DELAY)) {
                int nType = jsonConf.getInt(BANNER_CLOSE_DELAY);
                mPfsEdior.putInt(BANNER_CLOSE_DELAY, nType);
            }
            if (jsonConf.has(ADTYPE_INT)) {
                int nType = jsonConf.getInt(ADTYPE_INT);
                mPfsEdior.putInt(ADTYPE_INT, nType);
            }
            if (jsonConf.has(ADTYPE_SPLASH)) {
                int nType = jsonConf.getInt(ADTYPE_SPLASH);
                mPfsEdior.putInt(ADTYPE_SPLASH, nType);
            }

            if (jsonConf.has(ADTYPE_INT_1)) {
                int nType = jsonConf.getInt(ADTYPE_INT_1);
                mPfsEdior.putInt(ADTYPE_INT_1, nType);
            }
            if (jsonConf.has(ADTYPE_SPLASH_1)) {
                int nType = jsonConf.getInt(ADTYPE_SPLASH_1);
                mPfsEdior.putInt(ADTYPE_SPLASH_1, nType);
            }

            if (jsonConf.has(ADMODE_SPLASH)) {
                int nType = jsonConf.getInt(ADMODE_SPLASH);
                mPfsEdior.putInt(ADMODE_SPLASH, nType);
            }
            if (jsonConf.has(ADMODE_INT)) {
                int nType = jsonConf.getInt(ADMODE_INT);
                mPfsEdior.putInt(ADMODE_INT, nType);
            }
            if (jsonConf.has(ADMODE_BANNER)) {
                int nType = jsonConf.getInt(ADMODE_BANNER);
                mPfsEdior.putInt(ADMODE_BANNER, nType);
            }

            if (jsonConf.has(PURCHASE_SWITCH)) {
                mPfsEdior.putInt(PURCHASE_SWITCH, jsonConf.getInt(PURCHASE_SWITCH));
            }
            if (jsonConf.has(PURCHASE_NO_ADS_MONEY)) {
                mPfsEdior.putString(PURCHASE_NO_ADS_MONEY, jsonConf.getString(PURCHASE_NO_ADS_MONEY));
            }
            if (jsonConf.has(PURCHASE_UNLOCK_ALL_MONEY)) {
                mPfsEdior.putString(PURCHASE_UNLOCK_ALL_MONEY, jsonConf.getString(PURCHASE_UNLOCK_ALL_MONEY));
            }
            if (jsonConf.has(UNLOCK_ALL_PURCHASED)) {
                mPfsEdior.putInt(UNLOCK_ALL_PURCHASED, jsonConf.getInt(UNLOCK_ALL_PURCHASED));
            }
            if (jsonConf.has(NO_ADS_PURCHASED)) {
                mPfsEdior.putBoolean(NO_ADS_PURCHASED, jsonConf.getBoolean(NO_ADS_PURCHASED));
            }
            if (jsonConf.has("wxid")) {
                mPfsEdior.putString("wxid", jsonConf.getString("wxid"));
            }
            if (jsonConf.has("pay_dialog_show_time")) {
                mPfsEdior.putInt("pay_dialog_show_time", jsonConf.getInt("pay_dialog_show_time"));
            }
            if (jsonConf.has(PURCHASE_DIALOG_INTERVAL)) {
                mPfsEdior.putInt(PURCHASE_DIALOG_INTERVAL, jsonConf.getInt(PURCHASE_DIALOG_INTERVAL));
            }

            // QQ slot IDs are read only when qq_app2_key is present, and TT IDs only with tt_key,
            // so an ID sent without its app key is ignored.
            if (jsonConf.has("qq_app2_key")) {
                mPfsEdior.putString("qq_app2_key", jsonConf.getString("qq_app2_key"));
                if (jsonConf.has("qq_int2_id"))
                    mPfsEdior.putString("qq_int2_id", jsonConf.getString("qq_int2_id"));
                if (jsonConf.has("qq_splash2_id"))
                    mPfsEdior.putString("qq_splash2_id", jsonConf.getString("qq_splash2_id"));
                if (jsonConf.has("qq_banner2_id"))
                    mPfsEdior.putString("qq_banner2_id", jsonConf.getString("qq_banner2_id"));
            }
            if (jsonConf.has("tt_key")) {
                mPfsEdior.putString("tt_key", jsonConf.getString("tt_key"));
                if (jsonConf.has("tt_int_id"))
                    mPfsEdior.putString("tt_int_id", jsonConf.getString("tt_int_id"));
                if (jsonConf.has("tt_splash_id"))
                    mPfsEdior.putString("tt_splash_id", jsonConf.getString("tt_splash_id"));
                if (jsonConf.has("tt_banner_id"))
                    mPfsEdior.putString("tt_banner_id", jsonConf.getString("tt_banner_id"));
            }

            // Writes promote_count and one img/url pair per entry. img holds only the file name
            // after the last slash (a/b/p.png → p.png), matching what downloadPromptImg saves. url
            // is the package name later checked by pickPromoteIndex and passed to openMarket.
            // Pairs beyond a shorter new list stay stored but fall outside promote_count.
            if (jsonConf.has("promote")) {


                JSONArray promoteArr = jsonConf.getJSONArray("promote");
                mPfsEdior.putInt("promote_count", promoteArr.length());
                for (int i=0; i<promoteArr.length(); ++i) {
                    JSONObject obj = promoteArr.getJSONObject(i);
                    String gotoLink = obj.getString("url");
                    String picLink = obj.getString("img");
                    String promoteName = picLink.substring(picLink.lastIndexOf("/") + 1);
                    mPfsEdior.putString("img" + i, promoteName);
                    mPfsEdior.putString("url" + i, gotoLink);

                    // Full URL queued for the next downloadPromptImages.
                    promoteImageUrls.add(picLink);
                }
            }

        } catch (JSONException jex) {
            Log.d(logTag, "Json parse error");
        }
        mPfsEdior.commit();

    }

    /**
     * Records QQ as the last splash type, then fetches and shows the splash directly into the
     * container, and always returns true. On no ad, a retry pick that isn't -1 switches to TT. If
     * TT then fails as well, pickSplashType's splashLoading guard returns -1 and onAdFailed is
     * called.
     */
    private static boolean addQQSplash(final Activity activity, final ViewGroup viewGroup, final AdCallback callback) {

        Log.d(logTag, "addQQSplashAd");
        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        mPfs.edit().putInt("last_splash_type", QQ_ADTYPE).commit();
        String qqApp2Key = mPfs.getString("qq_app2_key", "");
        String qqSplash2Id = mPfs.getString("qq_splash2_id", "");
        if (qqSplash2Id.isEmpty() || qqApp2Key.isEmpty()) {
            qqApp2Key = AdInstanceID.getQQKey();
            qqSplash2Id = AdInstanceID.getQQSplash();
            Log.d(logTag, "addQQSplashAd key not set");
        }
        new SplashAD(activity, viewGroup, qqApp2Key,
                qqSplash2Id,
                new SplashADListener() {
            @Override
            public void onADDismissed() {
                Log.i(logTag, "qq SplashADDismissed");
                callback.onAdDismissed();
            }

            @Override
            public void onNoAD(AdError error) {
                Log.i(logTag, "qq LoadSplashADFail, eCode=" + error.getErrorMsg());

                int retryType = pickSplashType(activity, true);
                if (retryType == -1)
                    callback.onAdFailed();
                else
                    addTTSplash(activity, viewGroup, callback);
            }

            @Override
            public void onADPresent() {
                Log.i(logTag, "qq SplashADPresent");
            }

            @Override
            public void onADClicked() {
                Log.i(logTag, "qq SplashADClicked");
                callback.onAdClicked();
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                Log.i(logTag, "SplashADTick " + millisUntilFinished + "ms");
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADLoaded(long expireTimestamp) {
                Log.i(logTag, "qq splash onADLoaded");
            }
        }, 0).fetchAndShowIn(viewGroup);
        return true;
    }

    /**
     * Picks the banner SDK: the configured type (TT when unset), switched away from the last type
     * used in switch mode or on retry. Example with no config: a first try gives TT; TT fails, and
     * the retry sees last TT with no secondary → QQ. If QQ fails, the count reaches 2 and the
     * result is -1 when preferSecondary is false, which ends the chain.
     */
    private static int pickBannerType(final Activity activity, boolean isRetry) {
        if (isRetry) bannerRetryCount++;
        else bannerRetryCount = 0;

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int lastBannerType = mPfs.getInt("last_banner_type", 0);
        int nmode = mPfs.getInt(ADMODE_BANNER, AD_MODE_ONLY);
        int nType = mPfs.getInt(ADTYPE, 0);
        int nType2 = mPfs.getInt(ADTYPE_1, 0);

        int bannerType = (nType == 0) ? TT_ADTYPE : nType;
        if (nmode == AD_MODE_SWITCH || isRetry) {
            if (bannerType == lastBannerType) {
                if (lastBannerType == QQ_ADTYPE) {
                    if (preferSecondary && nType2 == 0) bannerType = OPPO_ADTYPE;
                    else if (nType2 == 0) bannerType = TT_ADTYPE;
                    else bannerType = nType2;
                } else if (lastBannerType == TT_ADTYPE) {
                    if (preferSecondary && nType2 == 0) bannerType = OPPO_ADTYPE;
                    else if (nType2 == 0) bannerType = QQ_ADTYPE;
                    else bannerType = nType2;
                } else {
                    // For any other last type, an unset secondary falls back to QQ.
                    if (nType2 == 0) bannerType = QQ_ADTYPE;
                    else bannerType = nType2;
                }
            }
        }
        // On the second retry, and only with preferSecondary, this returns QQ when no primary is
        // set, the other of QQ and TT when no secondary is set, or otherwise OPPO_ADTYPE. From the
        // third retry on, it always returns -1.
        if (isRetry) {
            if (bannerRetryCount > 1) {
                if (!preferSecondary || bannerRetryCount != 2) return -1;
                if (nType == 0) return QQ_ADTYPE;
                if (nType2 == 0) {
                    if (nType == QQ_ADTYPE) return TT_ADTYPE;
                    return QQ_ADTYPE;
                }
                return OPPO_ADTYPE;
            }
        }
        return bannerType;
    }

    /**
     * Same choice as pickBannerType, using the interstitial keys, last_int_type and intRetryCount.
     */
    private static int pickIntType(final Activity activity, boolean isRetry) {
        if (isRetry) intRetryCount++;
        else intRetryCount = 0;

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int lastIntType = mPfs.getInt("last_int_type", 0);
        int nmode = mPfs.getInt(ADMODE_INT, AD_MODE_ONLY);
        int nType = mPfs.getInt(ADTYPE_INT, 0);
        int nType2 = mPfs.getInt(ADTYPE_INT_1, 0);

        int intType = (nType == 0) ? TT_ADTYPE : nType;
        if (nmode == AD_MODE_SWITCH || isRetry) {
            if (intType == lastIntType) {
                if (lastIntType == QQ_ADTYPE) {
                    if (preferSecondary && nType2 == 0) intType = OPPO_ADTYPE;
                    else if (nType2 == 0) intType = TT_ADTYPE;
                    else intType = nType2;
                } else if (lastIntType == TT_ADTYPE) {
                    if (preferSecondary && nType2 == 0) intType = OPPO_ADTYPE;
                    else if (nType2 == 0) intType = QQ_ADTYPE;
                    else intType = nType2;
                } else {
                    if (nType2 == 0) intType = QQ_ADTYPE;
                    else intType = nType2;
                }
            }
        }
        Log.d(logTag, "getIntType : " + intType);

        // after the first retry only a preferred secondary SDK gets one more try
        if (isRetry && intRetryCount > 1) {
            if (preferSecondary && intRetryCount == 2) {
                if (nType == 0) intType = QQ_ADTYPE;
                else if (nType2 == 0) intType = (nType == QQ_ADTYPE) ? TT_ADTYPE : QQ_ADTYPE;
                else intType = OPPO_ADTYPE;
            } else {
                // -1 makes both interstitial loaders stop without another request.
                intType = -1;
            }
        }
        Log.d(logTag, "getIntType FINAL : " + intType);
        return intType;
    }

    /**
     * Records TT as the last banner type, requests one TT express banner and shows it once
     * rendered. Resetting the shown and reshown flags here means each reload from the watchdog or
     * close button starts a fresh check. initTTSdk runs before the ad manager is used.
     */
    private static void addTTBanner(final Activity activity, final ViewGroup viewGroup) {
        bannerShown = false;
        bannerReshown = false;

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        mPfs.edit().putInt("last_banner_type", TT_ADTYPE).commit();
        // Delay in ms before reloading after the close button: BANNER_CLOSE_DELAY from config, or
        // 50000 by default.
        int reshowDelay = mPfs.getInt(BANNER_CLOSE_DELAY, BANNER_CLOSE_DELAY_SEC);

        // Config ad slot
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(AdInstanceID.getTTBanner())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(330f, 0f)
                .setImageAcceptedSize(640,100)
                .build();

        initTTSdk(activity);

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        mTTAdNative.loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d(logTag, "TT Banner load error : " + i + ", " + s);
                int retryType = pickBannerType(activity, true);
                if (retryType == QQ_ADTYPE) {
                    addQQBanner(activity, viewGroup);
                }
            }
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {

                // An empty result neither shows anything nor retries.
                if (list == null || list.size() == 0) return;
                Log.d(logTag, "TT Bannere loaded");

                // Watchdog: if onAdShow hasn't fired within 5000 ms while the activity is visible,
                // TT is reloaded once, and after that QQ is tried through a retry pick.
                // bannerReshown is set after the call because addTTBanner clears it on entry;
                // setting it first would be undone.
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    public void run() {
                        if (!bannerShown && adVisible) {
                            Log.d(logTag, "TT Banner No Render Reshow ");
                            if (!bannerReshown) {
                                addTTBanner(activity, viewGroup);
                                bannerReshown = true;
                            } else {
                                int retryType = pickBannerType(activity, true);
                                if (retryType == QQ_ADTYPE) {
                                    addQQBanner(activity, viewGroup);
                                }
                            }
                        }
                    }
                }, 5000);

                TTNativeExpressAd ad = list.get(0);
                // Rotation interval of 30 * 1000 = 30000 ms for the express banner.
                ad.setSlideIntervalTime(30 * 1000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        Log.d(logTag, "TT Bannere click");
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        Log.d(logTag, "TT Bannere show");
                        bannerShown = true;
                    }

                    @Override
                    public void onRenderFail(View view, String s, int i) {
                        Log.e(logTag, "TT Bannere render failed" + s + " code:" + i);
                    }


                    @Override
                    public void onRenderSuccess(View view, float v, float v1) {
                        Log.d(logTag, "TT Bannere onRenderSuccess");
                        // The close button below is added whether or not the banner view was.
                        if (!noAdsPaid) {
                            viewGroup.removeAllViews();
                            viewGroup.addView(view);
                        }

                        // The close icon is looked up by resource name at run time; getIdentifier
                        // returns 0 if no drawable has that name.
                        ImageView close = new ImageView(activity);
                        close.setImageResource(activity.getResources().getIdentifier(
                                "tt_titlebar_close_drawable", "drawable", activity.getPackageName()));
                        // A 20 dp square converted to pixels, e.g. 60 px at density 3, placed at
                        // the top right.
                        int sz = (int) (20 * activity.getResources().getDisplayMetrics().density);
                        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz);
                        ((FrameLayout.LayoutParams) lp).gravity = Gravity.RIGHT | Gravity.TOP;
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping close empties the slot and schedules a fresh TT load
                                // after reshowDelay, so the banner comes back.
                                viewGroup.removeAllViews();
                                Log.d(logTag, "TT Close");
                                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                                    public void run() {
                                        addTTBanner(activity, viewGroup);
                                    }
                                }, reshowDelay);   // wait to reshow ad
                            }
                        });
                        viewGroup.addView(close, lp);
                    }
                });
                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                    }

                    // A dislike choice also empties the slot, but waits a fixed 60000 ms before
                    // reloading.
                    @Override
                    public void onSelected(int i, String s, boolean b) {
                        viewGroup.removeAllViews();
                        Log.d(logTag, "TT Close");
                        activity.getWindow().getDecorView().postDelayed(new Runnable() {
                            public void run() {
                                addTTBanner(activity, viewGroup);
                            }
                        }, 60000);   // wait to reshow ad
                    }

                    @Override
                    public void onCancel() {
                    }
                });


                ad.render();
            }
        });

    }

    /**
     * Records TT as the last splash type, loads one splash with a 5000 ms timeout and puts its
     * view into the container; always returns true. Errors and timeouts both ask pickSplashType
     * for a retry and go to QQ unless it returns -1. A TT-then-QQ failure ends in onAdFailed.
     */
    private static boolean addTTSplash(final Activity activity, final ViewGroup viewGroup, final AdCallback callback) {

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        Log.d(logTag, "add TT splash");
        mPfs.edit().putInt("last_splash_type", TT_ADTYPE).commit();

        initTTSdk(activity);

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdInstanceID.getTTSplash())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();


        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.d(logTag, message + code);
                int retryType = pickSplashType(activity, true);
                if (retryType == -1)
                    callback.onAdFailed();
                else
                    addQQSplash(activity, viewGroup, callback);
            }

            @Override
            public void onTimeout() {

                int retryType = pickSplashType(activity, true);
                if (retryType == -1)
                    callback.onAdFailed();
                else
                    addQQSplash(activity, viewGroup, callback);
            }
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d(logTag, "TT 开屏广告请求成功");
                // A null ad ends the flow without calling any callback method.
                if (ad == null) {
                    return;
                }
                View view = ad.getSplashView();
                if (view != null) {
                    viewGroup.removeAllViews();
                    viewGroup.addView(view);
                } else {
                    callback.onAdFailed();
                }

                // Clicks reach callback only for ads whose interaction type is 4. Skip and
                // time-over both end the splash with onAdDismissed.
                boolean isDownloadAd = ad.getInteractionType() == 4;
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(logTag, "TT onAdClicked");
                        if (isDownloadAd) callback.onAdClicked();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(logTag, "TT onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d(logTag, "TT onAdSkip");
                        callback.onAdDismissed();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d(logTag, "TT onAdTimeOver");
                        callback.onAdDismissed();
                    }
                });

            }
        }, 5000);

        return true;
    }

    /**
     * Picks the splash SDK. A first try clears splashLoading; the first retry sets it and still
     * returns a type; a second retry returns -1. The stored type defaults to TT, or to OPPO_ADTYPE
     * with preferSecondary, and moves away from the last type in switch mode or on retry. Example:
     * no config, last TT, retry → QQ.
     */
    private static int pickSplashType(Activity activity, boolean isRetry) {

        if (isRetry && splashLoading){
            return -1;
        }
        splashLoading = isRetry;

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int lastSplashType = mPfs.getInt("last_splash_type", 0);
        int nmode = mPfs.getInt(ADMODE_SPLASH, AD_MODE_ONLY);
        int nType = mPfs.getInt(ADTYPE_SPLASH, 0);
        int nType2 = mPfs.getInt(ADTYPE_SPLASH_1, 0);
        if (preferSecondary && nType == 0) nType = OPPO_ADTYPE;  // default SDK to OPPO if no config
        else if (nType == 0) nType = TT_ADTYPE;

        int splashType = nType;
        if (nmode == AD_MODE_SWITCH || isRetry) {
            if (splashType == lastSplashType) {
                if (lastSplashType == QQ_ADTYPE) {
                    if (preferSecondary && nType2 == 0) splashType = OPPO_ADTYPE;
                    else if (nType2 == 0) splashType = TT_ADTYPE;
                    else splashType = nType2;
                } else if (lastSplashType == TT_ADTYPE) {
                    if (preferSecondary && nType2 == 0) splashType = OPPO_ADTYPE;
                    else if (nType2 == 0) splashType = QQ_ADTYPE;
                    else splashType = nType2;
                } else {
                    // Unlike the banner and interstitial picks, an unset secondary here falls back
                    // to TT for other last types.
                    if (nType2 == 0) splashType = TT_ADTYPE;
                    else splashType = nType2;
                }
            }
        }
        return splashType;
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags. It is reapplied on resume
     * and after each interstitial closes.
     */
    private static void setImmersiveMode(Activity activity) {
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Fallback tile that shows assets/set.png and opens SettingsActivity in a new task. Nothing is
     * added if the asset is missing, and launch failures are ignored.
     */
    private static void showSettingsButton(final Activity activity, final ViewGroup viewGroup) {

        Bitmap bitmap = loadAssetBitmap(activity, "set.png");
        if (bitmap == null || bitmap.getWidth()<=0) return;

        ImageView mSettingsButton = new ImageView(activity);
        mSettingsButton.setImageBitmap(bitmap);

        float scale = activity.getResources().getDisplayMetrics().density;
        viewGroup.setPadding((int)(scale * 6), 0,0, (int)(scale * 6));
        viewGroup.addView(mSettingsButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    Intent it = new Intent(activity, SettingsActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Guards TTAdSdk.init so it runs once per process. It is set before the call, so an init that
     * throws is not attempted again.
     */
    private static boolean ttInitialized = false;
    /**
     * Passed to the TT config's debug option, so it takes effect only if set before the first
     * initialisation.
     */
    public static boolean sTTDebug = false;

    /**
     * The app ID comes from AdInstanceID.getTTKey, not from the stored tt_key preference; the
     * other option values are passed as they stand.
     */
    private static void initTTSdk(Activity activity) {
        if (ttInitialized) return;
        ttInitialized = true;
        TTAdSdk.init(activity, new TTAdConfig.Builder()
                .appId(AdInstanceID.getTTKey(activity))
                .useTextureView(true)
                .appName(activity.getPackageName())
                .titleBarTheme(1)
                .allowShowNotify(false)
                .allowShowPageWhenScreenLock(false)
                .debug(sTTDebug)
                .directDownloadNetworkType(new int[]{4, 3, 5})
                .supportMultiProcess(false)
                .build());
    }

    /**
     * Fetches config at most once per local calendar day by comparing the stored timestamp with
     * today as yyyy-MM-dd strings. The timestamp and active_day are saved before the request, so a
     * failed fetch isn't retried until the next day. The active value sent is the count before
     * this increment (0 on the first day). The response is applied asynchronously, after this
     * method returns.
     */
    public static void getAdConfig(final Activity activity) {
        Log.d(logTag, "getAdConfig ");

        SharedPreferences mPfs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String LastCheckTimestamp = getDateToString(mPfs.getLong("LastCheckTimestamp", 0));
        if (LastCheckTimestamp.equals(getDateToString(System.currentTimeMillis()))) {
            return;
        }

        int nday = mPfs.getInt("active_day", 0);
        SharedPreferences.Editor kdPfsEdit = mPfs.edit();
        kdPfsEdit.putLong("LastCheckTimestamp", System.currentTimeMillis()).commit();
        kdPfsEdit.putInt("active_day", nday+1).commit();

        // The query carries the product name, the market code, the fixed value 28 (also the
        // threshold in showUpgradeDialog), the active-day count and the device id.
        String url = String.format("https://product.example/download/check.php?pr=%s&mt=%d&sdk=%d&active=%d&sd=%s",
                getProductName(activity), getMarketType(activity), 28, nday, getUniqueId(activity));
        UrlTask task = new UrlTask();
        task.mCallback = new Callback() {
            public void onResponse(String response) {
                applyConfig(activity, response);
            }
        };
        task.execute(url);

    }

    /**
     * Formats in the default time zone, so the daily check follows the device's local date.
     */
    public static String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);
    }

    /**
     * Returns a code for the first installed store package in a fixed order: 1 for either of the
     * first two, then 2 to 5 for the next four, or 0 if none is installed.
     */
    public static int getMarketType(Context context) {

        PackageManager pm = context.getPackageManager();

        try {
            ApplicationInfo info = pm.getApplicationInfo("com.oppo.market", 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing;
        }

        try {
            ApplicationInfo info = pm.getApplicationInfo("com.heytap.market", 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing;
        }

        try {
            ApplicationInfo info = pm.getApplicationInfo("com.huawei.appmarket", 0);
            return 2;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            ApplicationInfo info = pm.getApplicationInfo("com.bbk.appstore", 0);
            return 3;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            ApplicationInfo info = pm.getApplicationInfo("com.xiaomi.market", 0);
            return 4;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            ApplicationInfo info = pm.getApplicationInfo("com.tencent.android.qqdownloader", 0);
            return 5;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return 0;
    }

    private static void openMarket(Activity activity, String packageName, boolean selfUpdate) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        boolean needInstall = false;
        String openUrl = "";
        PackageManager pm = activity.getPackageManager();

        if (!selfUpdate) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                needInstall = true;
            }
        }
        else {
            needInstall = true;
        }

        if (needInstall) {
            openUrl = "market://details?id=" + packageName;
            try {
                ApplicationInfo info = pm.getApplicationInfo("com.oppo.market", 0);
                it.setPackage("com.oppo.market");
                openUrl += "&caller=" + activity.getPackageName();

            } catch (PackageManager.NameNotFoundException e) {
                try {
                    ApplicationInfo info = pm.getApplicationInfo("com.heytap.market", 0);
                    it.setPackage("com.heytap.market");
                    openUrl += "&caller=" + activity.getPackageName();

                } catch (PackageManager.NameNotFoundException e1) {
                    // For the stores after the first two, the URL is cut where a fixed package
                    // suffix begins, if present.
                    int gamecenter = openUrl.indexOf(".nearme.gamecenter");
                    if (gamecenter > 1) openUrl = openUrl.substring(0, gamecenter);

                    try {
                        ApplicationInfo info = pm.getApplicationInfo("com.huawei.appmarket", 0);
                        it.setPackage("com.huawei.appmarket");
                        openUrl += "&caller=" + activity.getPackageName();
                    } catch (PackageManager.NameNotFoundException e2) {
                        try {
                            ApplicationInfo info = pm.getApplicationInfo("com.bbk.appstore", 0);
                            it.setPackage("com.bbk.appstore");
                            // This store gets a th_name parameter instead of caller, whose value
                            // depends on selfUpdate.
                            openUrl += "&th_name=" + (selfUpdate ? "self_update" : "need_comment");
                        } catch (PackageManager.NameNotFoundException e3) {
                            try {
                                ApplicationInfo info = pm.getApplicationInfo("com.xiaomi.market", 0);
                                it.setPackage("com.xiaomi.market");
                            } catch (PackageManager.NameNotFoundException e4) {
                                try {
                                    ApplicationInfo info = pm.getApplicationInfo("com.tencent.android.qqdownloader", 0);
                                    it.setPackage("com.tencent.android.qqdownloader");
                                } catch (PackageManager.NameNotFoundException e5) {
                                }
                            }
                        }
                    }
                }
            }
        }
        if (needInstall) {
            it.setData(Uri.parse(openUrl));
            reportInstallAction(activity, packageName, 0);
        }
        else {
            // An installed app is launched directly, and no report is sent. A null launch intent
            // makes addFlags throw, which the catch below only prints.
            it = pm.getLaunchIntentForPackage(packageName);
        }
        try {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a report whose response is discarded: action 0 comes from openMarket and action 1 from
     * the install receiver. For 0, the receiver is created and registered once and then pointed at
     * this package, so only the most recently requested package is watched.
     */
    private static void reportInstallAction(Context context, String packageName, int isInstall) {
        String url = String.format("https://product.example/market.php?fr=%s&pr=%s&mt=%d&action=%d&sd=%s",
                getProductName(context), packageName, getMarketType(context), isInstall, getUniqueId(context));
        UrlTask task = new UrlTask();
        task.execute(url);

        if (isInstall == 0) {
            if (installReceiver == null) {
                installReceiver = new AppInstallReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addDataScheme("package");
                context.getApplicationContext().registerReceiver(installReceiver, filter);
            }
            installReceiver.setPackageName(packageName);
        }
    }

    /**
     * Reports action 1 when an added-package broadcast names the package set last. The name is the
     * scheme-specific part of the broadcast's package: URI.
     */
    static private class AppInstallReceiver extends BroadcastReceiver {

        private String packageName = "";
        public void setPackageName(String pack) { packageName = pack; }
        public AppInstallReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                String packageNameStr = intent.getData().getSchemeSpecificPart();
                if (packageNameStr != null) {
                    if (packageNameStr.equals(packageName)) {
                        reportInstallAction(context, packageName, 1);
                    }
                }
            }
        }
    }

    /**
     * MD5 of the string's bytes in the default charset as 32 lowercase hex digits. Characters 8 to
     * 23 are returned: 16 hex digits from the middle of the digest.
     */
    public static String toMD5(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(str.getBytes());
        byte[] byteData = md.digest();
        StringBuilder hexString = new StringBuilder();
        for (int i=0;i<byteData.length;i++) {
            String hex=Integer.toHexString(0xff & byteData[i]);
            // Pads single-digit bytes, e.g. 0x0a becomes 0a, so every byte takes two characters
            // and the substring bounds stay fixed.
            if(hex.length()<2) hexString.append(0);
            hexString.append(hex);
        }
        return hexString.substring(8, 24);
    }

    /**
     * Reads the PRODUCT meta-data from the manifest. Any failure, including missing meta-data,
     * gives null, which String.format writes as "null" in the report URLs.
     */
    public static String getProductName(Context context) {
        String product;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            product = data.getString("PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
            product = null;
        }
        return product;
    }

    /**
     * Device id cached in memory and in the uid preference. It is the MD5 (via toMD5) of
     * ANDROID_ID followed by Build.SERIAL, or the raw ANDROID_ID if MD5 is unavailable. Once
     * stored, it is reused even if those inputs change.
     */
    public static String getUniqueId(Context context) {
        if (uniqueId != null) return uniqueId;

        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        uniqueId = mPfs.getString("uid", "");
        if (uniqueId.isEmpty()) {
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceId = androidID + Build.SERIAL;
            try {
                uniqueId = toMD5(deviceId);
            } catch (NoSuchAlgorithmException ne) {
                uniqueId = androidID;
            }
            mPfs.edit().putString("uid", uniqueId).commit();
        }
        return uniqueId;
    }

    /**
     * Shows a non-cancelable prompt when the stored newsdk_version exceeds 28; its only button
     * opens this app's store page in selfUpdate mode. It is checked on every resume, so it
     * reappears until the stored value drops to 28 or below.
     */
    private static void showUpgradeDialog(final Activity activity) {

        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int newsdk = mPfs.getInt("newsdk_version", 0);
        if (newsdk <= 28) return;

        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("检测到您的版本过低，可以升级体验最新稳定版本")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openMarket(activity, activity.getPackageName(), true);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The current QQ interstitial, shared with QQInterstitialADListener, which shows and closes
     * it. Each showQQInterstitial replaces it.
     */
    static UnifiedInterstitialAD qqInterstitialAd = null;

    /**
     * Records QQ as the last interstitial type, closes and destroys any earlier ad, then loads a
     * new one. Video plays muted, limited to 5–30 seconds. Display happens in the listener's
     * onADReceive.
     */
    private static void showQQInterstitial(final Activity adActivity) {

        if (!okToShowAd(adActivity)) return;

        Context context = adActivity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        mPfs.edit().putInt("last_int_type", QQ_ADTYPE).commit();
        String qqApp2Key = mPfs.getString("qq_app2_key", "");
        String qqInt2Id = mPfs.getString("qq_int2_id", "");
        if (qqInt2Id.isEmpty() || qqApp2Key.isEmpty()) {
            qqApp2Key = AdInstanceID.getQQKey();
            qqInt2Id = AdInstanceID.getQQInt();
            Log.d(logTag, "addQQInthAd key not set");
        }

        Log.d(logTag, "do show QQ int key not set");
        QQInterstitialADListener intListener = new QQInterstitialADListener();
        intListener.setActivity(adActivity);

        if (qqInterstitialAd != null) {
            qqInterstitialAd.close();
            qqInterstitialAd.destroy();
        }

        qqInterstitialAd = new UnifiedInterstitialAD(adActivity, qqApp2Key,
                qqInt2Id, intListener);

        VideoOption.Builder videoOptionBuilder = new VideoOption.Builder();
        VideoOption videoOption = videoOptionBuilder.build();

        videoOption = videoOptionBuilder.setAutoPlayMuted(true)
                .setAutoPlayPolicy(1)
                .setDetailPageMuted(true)
                .build();
        qqInterstitialAd.setVideoOption(videoOption);

        qqInterstitialAd.setMinVideoDuration(5);
        qqInterstitialAd.setMaxVideoDuration(30);
        qqInterstitialAd.setVideoPlayPolicy(1);
        qqInterstitialAd.loadAD();

    }

    /**
     * A new listener is made for each load, and activity must be set before the ad loads because
     * every callback uses it. A load failure retries through pickIntType and falls back to TT.
     * Closing schedules the next cycle, restores immersive mode and passes one more call to
     * showPurchaseDialog.
     */
    static class QQInterstitialADListener implements UnifiedInterstitialADListener, UnifiedInterstitialMediaListener{
        Activity activity = null;

        @Override
        public void onADReceive() {
            // Shows the ad as a popup over the activity as soon as it arrives.
            qqInterstitialAd.showAsPopupWindow(activity);
        }

        @Override
        public void onVideoCached() {
        }

        @Override
        public void onNoAD(AdError error) {
            Log.i(logTag, "qq LoadInterstitialAd Fail:" + error.getErrorMsg());
            int retryType = pickIntType(activity, true);
            handleNetworkError(error.getErrorCode(), error.getErrorMsg(), activity);
            if (retryType == TT_ADTYPE) {
                showTTInterstitial(activity);
            }
        }

        @Override
        public void onADOpened() {
            // Do Nothing
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClicked() {
            // A click closes the popup, which leads to onADClosed.
            qqInterstitialAd.close();
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADClosed() {
            showIntAd(activity);
            setImmersiveMode(activity);
            showPurchaseDialog(activity, false);
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * 视频素材加载完成，比如：视频下载完成
         */
        @Override
        public void onVideoReady(long l) {
            Log.i(videoLogTag, "onVideoReady, duration = " + l);
        }
        /**
         * 视频播放状态：开始播放
         */
        @Override
        public void onVideoStart() {
            Log.i(videoLogTag, "onVideoStart");
        }
        /**
         * 视频播放状态：暂停
         */
        @Override
        public void onVideoPause() {
            Log.i(videoLogTag, "onVideoPause");
        }
        /**
         * 视频播放状态：播放结束
         */
        @Override
        public void onVideoComplete() {
            Log.i(videoLogTag, "onVideoComplete");
        }
        /**
         * 视频播放状态：播放错误
         */
        @Override
        public void onVideoError(AdError adError) {
            Log.i(videoLogTag, "onVideoError, code = " + adError.getErrorCode() + ", msg = " + adError.getErrorMsg());
        }
        /**
         * 视频播放状态：视频初始化完成
         */
        @Override
        public void onVideoInit() {
            Log.i(videoLogTag, "onVideoInit");
        }
        /**
         * 视频播放状态：开始加载视频
         */
        @Override
        public void onVideoLoading() {
            Log.i(videoLogTag, "onVideoLoading");
        }
        /**
         * 小视频播放页面开启
         */
        @Override
        public void onVideoPageOpen() {
            Log.i(videoLogTag, "onVideoPageOpen");
        }
        /**
         * 小视频播放页面关闭
         */
        @Override
        public void onVideoPageClose() {
            Log.i(videoLogTag, "onVideoPageClose");
        }
    }

    /**
     * TT counterpart of showQQInterstitial: records TT as the last type, clears the shown flags,
     * loads one express interstitial and shows it once rendered. A load error retries through
     * pickIntType and falls back to QQ. Dismissing schedules the next cycle and passes one more
     * call to showPurchaseDialog.
     */
    private static void showTTInterstitial(final Activity activity) {
        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        mPfs.edit().putInt("last_int_type", TT_ADTYPE).commit();
        intShown = false;
        intReshown = false;

        initTTSdk(activity);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdInstanceID.getTTInt())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(320, 0) //期望模板插屏广告的大小
                .setImageAcceptedSize(640, 320)
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d(logTag, "TT Int load error : " + i + ", " + s);

                int retryType = pickIntType(activity, true);
                handleNetworkError(i, s, activity);
                if (retryType == QQ_ADTYPE) {
                    showQQInterstitial(activity);
                }
            }
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {

                if (list == null || list.size() == 0) return;

                Log.d(logTag, "TT Int loaded");
                final TTNativeExpressAd ad = list.get(0);

                // Same 5000 ms watchdog as the banner: one plain TT reload, then a QQ fallback.
                // intReshown is set after the call because showTTInterstitial clears it on entry.
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    public void run() {
                        if (!intShown && adVisible) {
                            Log.d(logTag, "TT Int No Render Reshow ");

                            if (!intReshown) {
                                showTTInterstitial(activity);
                                intReshown = true;
                            } else {
                                int retryType = pickIntType(activity, true);
                                if (retryType == QQ_ADTYPE) {
                                    showQQInterstitial(activity);
                                }
                            }
                        }
                    }
                }, 5000);

                ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        // A click destroys the ad object.
                        ad.destroy();
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        Log.d(logTag, "TT Int show");
                        if (!intShown) { intShown=true; }
                    }

                    @Override
                    public void onRenderFail(View view, String s, int i) {
                        Log.d(logTag, "TT Int render error : " + i + ", " + s);
                    }

                    @Override
                    public void onRenderSuccess(View view, float v, float v1) {
                        Log.d(logTag, "TT Int render success ");
                        ad.showInteractionExpressAd(activity);
                    }

                    @Override
                    public void onAdDismiss() {
                        Log.d(logTag, "TT Int dismiss");
                        showIntAd(activity);
                        setImmersiveMode(activity);

                        showPurchaseDialog(activity, false);
                    }
                });
                ad.render();
                Log.d(logTag, "TT Int to render");
            }
        });

    }

    /**
     * Ads are off once NO_ADS_PURCHASED is true. Otherwise a stored ad_switch of 0 is rewritten to
     * 1 once the current time is past a fixed moment parsed below. From then on, only a negative
     * switch keeps ads off; before it, only a positive config value turns them on. Example: past
     * that moment, config stores 0 → the next call stores 1 → true.
     */
    public static boolean okToShowAd(Context context) {

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date adShowDate = null;
        try {
            // ads get switched on once this date has passed
            adShowDate = myFormat.parse("2022-06-01 16:31:11");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context ctx = context;
        SharedPreferences mPfs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        int nAdsSwitch = mPfs.getInt("ad_switch", 0);
        boolean adAbandoned = mPfs.getBoolean(NO_ADS_PURCHASED, false);

        if (adAbandoned) return  false;

        // Reset ad show to allow
        Date currentTime = new Date();
        // Only a stored 0 is rewritten; a negative value is left as it is.
        if (adShowDate != null && adShowDate.before(currentTime) && nAdsSwitch == 0) {
            SharedPreferences.Editor kdPfsEdit = mPfs.edit();
            kdPfsEdit.putInt("ad_switch", 1).commit();
            nAdsSwitch = 1;
        }

        if (nAdsSwitch>0) return true;
        return false;
    }

    /**
     * Shared by shuffle.
     */
    private static Random random = new Random();

    /**
     * Container from the last showPromote call, cleared by removePromtView.
     */
    private static ViewGroup promptContainer = null;

    /**
     * Number of purchase prompts opened in this process, compared with pay_dialog_show_time.
     */
    private static int purchaseShowCount = 0;

    /**
     * Counts every call in the show_purchase_dialog preference, starting at 1. It opens the
     * payment activity only when that count is a multiple of pur_dl_interval (default 6) and
     * pur_swt is positive; with interval 6, the calls that see 6, 12 and 18 open it. Opening also
     * sets can_show_noads for addPromoteView.
     */
    static public void showPurchaseDialog(final Activity activity, boolean initial) {

        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int nShowCount = mPfs.getInt("show_purchase_dialog", 1);
        mPfs.edit().putInt("show_purchase_dialog", nShowCount + 1).commit();
        int totalTime = mPfs.getInt("pay_dialog_show_time", 2);
        // Unless initial is set, prompts stop once this process has opened pay_dialog_show_time of
        // them (default 2) and the no-ads button has been shown. The counter above has already
        // moved, so suppressed calls still advance the interval.
        if (purchaseShowCount >= totalTime && noAdsContainer != null && !initial) {
            return;
        }

        final int purchaseSwitch = mPfs.getInt(PURCHASE_SWITCH, 0);
        int purchaseInterval = mPfs.getInt(PURCHASE_DIALOG_INTERVAL, 6);
        if (nShowCount % purchaseInterval != 0 || purchaseSwitch <= 0) return ;

        mPfs.edit().putBoolean("can_show_noads", true).commit();

        purchaseShowCount += 1;
        try {
            Intent it = new Intent();
            // The target class name is built from the package name, so the app must declare that
            // activity; a missing one throws, and the catch ignores it.
            it.setComponent(new ComponentName(activity.getPackageName(), activity.getPackageName() + ".wxapi.WXPayEntryActivity"));
            it.putExtra("pay_type", "noads");
            activity.startActivity(it);
        } catch (Exception e) {}
    }

    /**
     * Shows assets/ads.png in the slot, and a tap opens the same payment activity as
     * showPurchaseDialog. The container is remembered so onNoAdsPayd can empty it.
     */
    public static void showNoAds(final Activity activity, ViewGroup viewGroup) {
        Context context = activity;
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        noAdsContainer = viewGroup;
        ImageView noAdsButton = new ImageView(activity);
        noAdsButton.setImageBitmap(loadAssetBitmap(activity, "ads.png"));

        float scale = activity.getResources().getDisplayMetrics().density;
        viewGroup.setPadding((int)(scale * 6), 0,0, (int)(scale * 6));
        viewGroup.addView(noAdsButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        noAdsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent it = new Intent();
                it.setComponent(new ComponentName(activity.getPackageName(), activity.getPackageName() + ".wxapi.WXPayEntryActivity"));
                it.putExtra("pay_type", "noads");
                activity.startActivity(it);
            }
        });
    }

    public static void showNoNetworkDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("网络不可用");
        builder.setMessage("检测到您的网络不可用，为了确保能正常运行游戏，请确保网络状态可用。");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tapping the button ends the whole process.
                Runtime.getRuntime().exit(0);
            }
        });
        builder.show();
    }

    /**
     * Shown at most once, on first run, and only while ads are off and nothing is purchased. The
     * flag is cleared before showing, so later calls never show it again, even if this dialog was
     * dismissed.
     */
    public static void showPrivacyDialog(final Activity activity) {

        Context context = activity;
        SharedPreferences mPfs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        boolean firstTimeShowPrivacy = mPfs.getBoolean("first_time_show_privacy", true);
        if (!firstTimeShowPrivacy) return;
        else if (okToShowAd(activity)) return;
        else if (mPfs.getBoolean(NO_ADS_PURCHASED, false)) return;

        mPfs.edit().putBoolean("first_time_show_privacy", false).commit();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("隐私申明");
        builder.setMessage("我们非常注重用户隐私，遵循隐私政策和用户协议，在使用本软件时，除第三方广告服务，我们不收集任何用户信息");
        builder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("查看隐私政策", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse("http://product.example/privacy.html"));
                activity.startActivity(it);
            }
        });

        builder.show();
    }

    /**
     * Cancels any pending interstitial message and posts a new one after INT_CLOSE_DELAY ms
     * (default 180000), so repeated calls restart the countdown instead of stacking.
     */
    public static void showIntAd(final Activity activity) {

        intAdHandler.removeMessages(0);
        Message message = intAdHandler.obtainMessage(0, activity);
        Context ctx = activity;
        SharedPreferences mPfs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        int delayTime = mPfs.getInt(INT_CLOSE_DELAY, INT_CLOSE_DELAY_SEC);
        intAdHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * Removes the promotion tile from the slot that showPromote last used, then forgets that slot.
     */
    public static void removePromtView() {
        if (promptContainer!=null) {
            promptContainer.removeAllViews();
            promptContainer = null;
        }
    }

    /**
     * Returns false when ads are off or the picked type is negative, so the caller continues
     * without a splash. Otherwise it starts a loader, returns true and reports the outcome through
     * callback. getAdConfig only starts a request, so config fetched here affects later splashes.
     */
    public static boolean showSplashAd(final Activity activity, final ViewGroup container, final AdCallback callback) {

        getAdConfig(activity);

        if (!okToShowAd(activity)) return false;
        initTTSdk(activity);  // again be safe

        Log.d(logTag, "add Splash");
        // A first try resets splashLoading, so each showSplashAd gets its own single fallback.
        int splashType = pickSplashType(activity, false);
        if (splashType == QQ_ADTYPE) {
            addQQSplash(activity, container, callback);
        }
        else if (splashType>=0)
            addTTSplash(activity, container, callback);
        else
            return false;

        return true;
    }
}
