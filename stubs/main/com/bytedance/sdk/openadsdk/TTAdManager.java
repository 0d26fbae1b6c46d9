// Stand-in for the Bytedance ad SDK's TTAdManager: no network; a load with an empty code id answers "no ad",
// any other load a placeholder ad (a grey box with the word "Ad"). Callbacks come on the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

public class TTAdManager {
    static final int NO_AD = 20001;

    public TTAdNative createAdNative(final Context context) {
        return new TTAdNative() {
            @Override
            public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                loadExpress(context, adSlot, listener);
            }

            // The timeout is ignored here; the SDK reports a load that runs past it as timed out.
            @Override
            public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
                post(() -> {
                    if (adSlot.codeId == null || adSlot.codeId.isEmpty()) listener.onError(NO_AD, "no ad");
                    else listener.onSplashAdLoad(new SplashAd(context));
                }, 0);
            }

            @Override
            public void loadInteractionExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                loadExpress(context, adSlot, listener);
            }
        };
    }

    private static void loadExpress(Context context, AdSlot slot, TTAdNative.NativeExpressAdListener listener) {
        post(() -> {
            if (slot.codeId == null || slot.codeId.isEmpty()) listener.onError(NO_AD, "no ad");
            else listener.onNativeExpressAdLoad(Collections.<TTNativeExpressAd>singletonList(new ExpressAd(context, slot)));
        }, 0);
    }

    static void post(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    static View placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        view.setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return view;
    }

    private static class ExpressAd implements TTNativeExpressAd {
        private final AdSlot slot;
        private final View view;
        private ExpressAdInteractionListener listener;
        private Dialog dialog;

        ExpressAd(Context context, AdSlot slot) {
            this.slot = slot;
            view = placeholder(context);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (listener != null) listener.onAdShow(v, 0);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }

        /**
         * Does nothing here; the SDK rotates banner ads at this interval.
         */
        @Override
        public void setSlideIntervalTime(int intervalTime) {
        }

        @Override
        public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * The callback is dropped, so it never hears of a dislike, whereas the SDK calls it from
         * the ad's dislike menu.
         */
        @Override
        public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        }

        @Override
        public void render() {
            post(() -> {
                if (listener != null) listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
            }, 0);
        }

        @Override
        public void destroy() {
            listener = null;
            if (dialog != null) dialog.dismiss();
        }

        @Override
        public void showInteractionExpressAd(Activity activity) {
            dialog = new Dialog(activity);
            dialog.setContentView(view);
            dialog.setOnDismissListener(d -> {
                if (listener instanceof AdInteractionListener) ((AdInteractionListener) listener).onAdDismiss();
            });
            dialog.show();
        }
    }

    private static class SplashAd implements TTSplashAd {
        private final View view;

        SplashAd(Context context) {
            view = placeholder(context);
        }

        @Override
        public View getSplashView() {
            return view;
        }

        /**
         * Always 0 here; the SDK returns the loaded ad's interaction type.
         */
        @Override
        public int getInteractionType() {
            return 0;
        }

        /** Shows at once, then ends by itself after 3 s. */
        @Override
        public void setSplashInteractionListener(AdInteractionListener listener) {
            post(() -> listener.onAdShow(view, 0), 0);
            post(listener::onAdTimeOver, 3000);
        }
    }
}
