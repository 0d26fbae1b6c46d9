// Stand-in for the Tencent ad SDK's UnifiedInterstitialAD: no network; an empty position id answers "no ad",
// any other a placeholder (a grey box with the word "Ad") shown in a plain dialog. Callbacks come on the main looper.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final String posId;
    private UnifiedInterstitialADListener listener;
    private Dialog dialog;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * This setter and the three below it keep nothing in this stub. The Tencent SDK instead
     * applies them to the video of the interstitial ad it loads.
     */
    public void setVideoOption(VideoOption option) {
    }

    public void setMinVideoDuration(int seconds) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void setVideoPlayPolicy(int policy) {
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (posId == null || posId.isEmpty()) listener.onNoAD(new AdError(5004, "no ad"));
            else listener.onADReceive();
        });
    }

    public void showAsPopupWindow(Activity activity) {
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.LTGRAY);
        ad.setMinimumHeight((int) (200 * activity.getResources().getDisplayMetrics().density));
        dialog = new Dialog(activity);
        dialog.setContentView(ad);
        dialog.setOnShowListener(d -> {
            if (listener == null) return;
            listener.onADOpened();
            listener.onADExposure();
        });
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onADClosed();
        });
        dialog.show();
    }

    public void close() {
        if (dialog != null) dialog.dismiss();
    }

    public void destroy() {
        listener = null;
        close();
    }
}
