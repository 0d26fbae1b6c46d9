package com.sydetro.handyphoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.HashMap;
import java.util.Map;

public class GPNBOViewCommon extends ViewCommon {
  /**
   * Compared for equality with COUNTER in dontAllow, so a denial that arrives once exactly five
   * checks have been started calls finish().
   */
  private static final int MAX_ATTEMPTS = 5;
  /**
   * Counts calls to doCheck. Because it is static, every instance of this activity shares it, and
   * it keeps its value across activity recreation for the life of the process.
   */
  private static int COUNTER = 0;

  private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

  private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0};

  /**
   * One callback instance is reused by every doCheck, so retries report to the same handler.
   */
  private LicenseCheckerCallback m_license_checker_callback;
  /**
   * Created in onCreate and released in onDestroy. doCheck and the restore-access button both use
   * it.
   */
  private LicenseChecker m_checker;

  /**
   * Stays null until showUseFlurryDialogIfNeeded runs. While it is null, a passed check does
   * nothing more.
   */
  private ILicenseCheckListener m_license_listener;

  /**
   * Action run by the allow callback once the license check passes.
   */
  private interface ILicenseCheckListener {
    void onLicenseCheck();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

    m_license_checker_callback = new MyLicenseCheckerCallback();

    // The policy turns server responses and cached data into allow, deny or retry. LicenseChecker
    // uses the public key to verify the server's signed response.
    m_checker = new LicenseChecker(this,
        new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

    // The check is asynchronous: doCheck returns at once, and the result arrives later through
    // m_license_checker_callback.
    doCheck();
  }

  @Override
  protected void onStart() {
    super.onStart();
    GPNBOFlurryManager.onStartSession(this);
  }

  @Override
  protected void onStop() {
    GPNBOFlurryManager.onEndSession(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Lets the checker release its service connection before the activity is torn down.
    m_checker.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void showUseFlurryDialogIfNeeded() {
    // Nothing is shown here. The dialog appears only when a license check reaches allow and it has
    // not been shown before.
    m_license_listener = new ILicenseCheckListener() {
      @Override
      public void onLicenseCheck() {
        if (!UseFlurryDialog.hasBeenShowed(GPNBOViewCommon.this)) {
          // The launch is posted 300 ms later through a Handler tied to the looper of the calling
          // thread.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              final Intent enabledFlurryIntent = new Intent(GPNBOViewCommon.this, UseFlurryDialog.class);
              startActivity(enabledFlurryIntent);

              // Tablets get a fade transition; other devices use the tutorial show/hide
              // animations.
              if (isThisATablet()) {
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
              } else {
                overridePendingTransition(R.anim.show_tutorials, R.anim.hide_tutorials);
              }
            }
          }, 300);
        }
      }
    };
  }

  @Override
  protected void flurryManagerLogEvent(String eventId) {
    GPNBOFlurryManager.logEvent(eventId);
  }

  @Override
  protected void flurryManagerLogEvent(String eventId, Object value) {
    GPNBOFlurryManager.logEvent(eventId, value);
  }

  @Override
  protected void flurrySavedImageEvent(String where) {
    // Sends a single Save_Image event whose parameter map holds only the save destination.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("Destination", where);
    flurryManagerLogEvent("Save_Image", params);
  }

  @Override
  protected void flurryOpenedImageEvent(String where, String fileExtension, int width, int height, float scale) {
    // The (int) casts truncate the scaled size. For example, 4000x3000 at scale 0.5 is logged as
    // Resolution 2000x1500 and Original_Resolution 4000x3000.
    int newWidth = (int) (width * scale);
    int newHeight = (int) (height * scale);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("Source", where);
    params.put("Resolution", String.format("%dx%d", newWidth, newHeight));
    params.put("Original_Resolution", String.format("%dx%d", width, height));
    // Megapixels are rounded to the nearest whole number: 2000*1500/1e6 = 3.0 gives 3, and
    // 1920*1080/1e6 = 2.07 gives 2.
    params.put("Size_MP", String.format("%d", Math.round(newWidth * newHeight / 1000000.f)));
    params.put("Extension", fileExtension);
    flurryManagerLogEvent("Opened_Image", params);
  }

  /**
   * Each method returns early if the activity is already finishing, so no dialog opens over a
   * closing activity.
   */
  private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    @Override
    public void allow(int reason) {
      if (isFinishing()) {
        return;
      }

      if (m_license_listener != null) {
        m_license_listener.onLicenseCheck();
      }
    }

    @Override
    public void dontAllow(int reason) {
      if (isFinishing()) {
        return;
      }

      if (COUNTER == MAX_ATTEMPTS) {
        finish();
      }

      DialogInterface.OnClickListener dialog_listener;
      String title;
      String message;
      String positive;
      String neutral;
      boolean retry;

      // Policy.RETRY means the check was inconclusive, so the dialog offers another attempt. Every
      // other reason is treated as unlicensed and offers the licensing URL instead.
      if (reason == Policy.RETRY) {
        title = getResources().getString(R.string.unlicensed_dialog_retry_title);
        message = getResources().getString(R.string.unlicensed_dialog_retry_body);
        positive = getResources().getString(R.string.dialog_retry);
        neutral = getResources().getString(R.string.dialog_exit);
        retry = true;
        dialog_listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Retry calls doCheck again, which also raises COUNTER. Any other button closes the
            // activity.
            if (which == DialogInterface.BUTTON_POSITIVE)
              doCheck();
            else
              finish();
          }
        };
      } else {
        title = getResources().getString(R.string.unlicensed_dialog_title);
        message = getResources().getString(R.string.unlicensed_dialog_body);
        positive = getResources().getString(R.string.restore_access_button);
        neutral = getResources().getString(R.string.dialog_exit);
        retry = false;
        dialog_listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              // Opens the licensing URL from the last server response, then closes the activity.
              m_checker.followLastLicensingUrl(GPNBOViewCommon.this);
              finish();
            } else {
              finish();
            }
          }
        };
      }

      showDialog(title, message, positive, neutral, retry, dialog_listener);
    }

    @Override
    public void applicationError(int errorCode) {
      if (isFinishing()) {
        return;
      }

      // The dialog body is only the numeric error code.
      String message = String.valueOf(errorCode);

      // Both buttons lead to finish(). The error case offers no retry.
      showDialog(
          getResources().getString(R.string.application_error),
          message,
          getResources().getString(R.string.ios_ok_len2),
          getResources().getString(R.string.dialog_exit),
          false,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }
      );
    }
  }

  /**
   * COUNTER rises as soon as a check is started, so it counts requests, not responses.
   */
  private void doCheck() {
    m_checker.checkAccess(m_license_checker_callback);
    COUNTER++;
  }

  /**
   * Shows the dialog through HPDialog and makes cancelling it close the activity, just like the
   * Exit button.
   */
  private void showDialog(String title, String content, String positive, String neutral, boolean isError, DialogInterface.OnClickListener listener) {
    AlertDialog alert_dialog = HPDialog.showDialog(
        this,
        title,
        content,
        positive,
        neutral,
        listener
    );
    alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });
  }
}
