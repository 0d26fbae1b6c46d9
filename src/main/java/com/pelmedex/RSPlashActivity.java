/*
 * Splash screen that passes the user through a first-run privacy dialog and runtime permissions,
 * then shows one splash ad before opening GPNBOViewFakeStart. onCreate builds a black root layout
 * holding a full-size ad container and reads require_permission. On API 23 and above it goes
 * through checkPermissions; otherwise it calls showAd directly. showAd removes any privacy view
 * and asks AdInstanceImpl for a splash ad once. If no ad is shown, or on any ad callback except
 * onAdShow, onAdDone enables and performs a single jump to the main screen.
 */
package com.pelmedex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydetro.handyphoto.GPNBOViewFakeStart;

import java.util.ArrayList;
import java.util.List;

public class RSPlashActivity extends Activity {
    private FrameLayout rootLayout = null;
    private ViewGroup privacyView = null;
    private RelativeLayout adContainer = null;

    /**
     * Resolves a view ID by resource name because the privacy layout is also looked up by name. An
     * unknown name yields 0.
     */
    private int getViewId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    /**
     * adShown makes showAd request the splash ad at most once. jumped makes jumpToMain start the
     * next activity at most once.
     */
    private boolean adShown = false;
    private boolean jumped = false;

    /**
     * Filled by checkPermissions and also read by the privacy dialog's OK button. The dialog is
     * only opened from checkPermissions after this list is built.
     */
    List<String> pendingPermissions;
    private boolean requirePermission = false;

    @TargetApi(23)
    private void checkPermissions() {
        pendingPermissions = new ArrayList<>();
        // Only storage and phone-state are checked here. Location is added later, and only on the
        // requirePermission path.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        // With nothing pending, there is no dialog and no request, even on a first launch, and
        // rs_first is left untouched.
        if (pendingPermissions.size() != 0) {
            AdInstanceImpl.getAdConfig(this);
            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            boolean firstRun = prefs.getBoolean("rs_first", true);
            SharedPreferences.Editor edit = prefs.edit();
            // rs_first is cleared before the branch below, so the dialog appears only on the first
            // launch that finds missing permissions. commit writes synchronously.
            edit.putBoolean("rs_first", false).commit();
            if (firstRun) {
                showPrivacyDialog();
                return;
            }
            // A request is made only when an ad may be shown and permissions are required.
            // Otherwise the pending list is ignored and the ad flow continues.
            if (AdInstanceImpl.okToShowAd(this) && requirePermission) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                String[] permissionsArray = new String[pendingPermissions.size()];
                pendingPermissions.toArray(permissionsArray);
                // Request code 1024 is the value onRequestPermissionsResult checks for.
                requestPermissions(permissionsArray, 1024);
            } else {
                showAd();
            }
        } else {
            showAd();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues to the ad if the request came back empty (for example, cancelled), if every
        // grant for 1024 succeeded, or if require_permission is false. So on the first-run dialog
        // path, a denial still proceeds unless permissions are required. Otherwise it opens this
        // app's settings page and finishes.
        if (permissions.length == 0 || (requestCode == 1024 && allPermissionsGranted(grantResults)) || !requirePermission) {
            showAd();
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
            finish();
        }
    }


    /**
     * Returns true for an empty array and stops at the first denial.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        boolean res = true;
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                res = false;
                break;
            }
        }
        return res;
    }


    /**
     * onAdShow does nothing, so the jump waits for a dismissal, click or failure.
     */
    AdInstanceImpl.AdCallback adCallback = new AdInstanceImpl.AdCallback() {
        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdFailed() {
            onAdDone();
        }

        @Override
        public void onAdDismissed() {
            onAdDone();
        }

        @Override
        public void onAdClicked() {
            onAdDone();
        }
    };


    private void jumpToMain() {
        // Prints the current call stack to the log without throwing.
        new Exception().printStackTrace();
        Log.e("devtag", "   canJump:" + canJumpImmediately);
        // Both conditions are needed, so repeated ad callbacks start the main screen only once.
        if (!jumped && canJumpImmediately) {
            Intent intent = new Intent(this, GPNBOViewFakeStart.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            Log.e("devtag", "final jump:");
            jumped = true;
        }
    }


    /**
     * Set only by onAdDone, so jumpToMain does nothing until the ad flow has ended.
     */
    public boolean canJumpImmediately = false;

    private void onAdDone() {
        canJumpImmediately = true;
        jumpToMain();
    }

    @TargetApi(23)
    private void showPrivacyDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, then added after the ad container so it draws above it. The
        // findViewById calls below work because the view is now inside the content view.
        privacyView = (ViewGroup) inflater.inflate(getResources().getIdentifier("ta_splash", "layout", getPackageName()), null);
        rootLayout.addView(privacyView);

        TextView title = (TextView) findViewById(getViewId("ta_splashtitle"));
        title.setText("感谢您使用" + getTitle() + "APP");

        TextView content1 = (TextView) findViewById(getViewId("ta_splashcontent1"));
        SpannableString ss = new SpannableString("我们依据最新的监管要求更新了本应用的《隐私政策》和《用户协议》，请确认您进入应用前已阅读并同意其中的内容。");

        // The spans cover character offsets 18–24 and 25–31, the two bracketed titles in the
        // sentence above; editing that text means moving these offsets. If getProductName returns
        // null, the link contains the text null.
        ss.setSpan(new URLSpan("http://product.example/privacy/" + getProductName(this) + ".html"), 18, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new URLSpan("http://product.example/user/" + getProductName(this) + ".html"), 25, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content1.setText(ss);
        // Without LinkMovementMethod the URL spans would render but not respond to taps.
        content1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView content2 = (TextView) findViewById(getViewId("ta_splashcontent2"));
        String str = getTitle().toString() + "需要您授权一下权限来保证正常使用：";
        str += "<strong><b>存储空间</b></strong>";
        str += "权限，方便保存游戏的资源配置；部分手机会需要获取";
        str += "<strong><b>设备信息</b></strong>";
        str += "权限";
        // Html.fromHtml turns the inline bold tags into styled text.
        content2.setText(Html.fromHtml(str));

        Button ok = (Button) findViewById(getViewId("ta_splashok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the same list checkPermissions built; the result arrives in
                // onRequestPermissionsResult.
                String[] permissionsArray = new String[pendingPermissions.size()];
                pendingPermissions.toArray(permissionsArray);
                requestPermissions(permissionsArray, 1024);
            }
        });

        TextView exit = (TextView) findViewById(getViewId("ta_splashexit"));
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Leaving here closes the splash without showing an ad or opening the main screen.
                finish();
            }
        });

    }

    private void showAd() {
        // The privacy overlay is removed first so the ad container underneath is visible.
        if (privacyView != null) {
            privacyView.setVisibility(View.INVISIBLE);
            rootLayout.removeView(privacyView);
            privacyView = null;
        }

        if (!adShown) {
            boolean ad = AdInstanceImpl.showSplashAd(this, adContainer, adCallback);
            // A false result means no ad will call back, so the jump happens at once.
            if (!ad) {
                onAdDone();
            }
            // Set whether or not an ad appeared, so a later call cannot request a second one.
            adShown = true;
        }
    }

    /**
     * Reads the PRODUCT meta-data entry of this app. Any exception, including a missing meta-data
     * bundle, is logged and yields null.
     */
    public static String getProductName(Context context) {
        String productName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            productName = applicationInfo.metaData.getString("PRODUCT");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return productName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adShown = false;

        Log.d("devtag", "RsPlashActivity onCreate");


        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000102);
        adContainer = new RelativeLayout(this);
        // MATCH_PARENT in both directions, so the ad container fills the root.
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(adContainer, rlp);
        setContentView(rootLayout);

        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        requirePermission = prefs.getBoolean("require_permission", false);
        // Runtime permission checks exist only from API 23 (M); older devices skip straight to the
        // ad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            showAd();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
