// Stand-in for the Tencent ad SDK's UnifiedInterstitialMediaListener (the placeholder ads play no video).
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialMediaListener {
    void onVideoReady(long videoDuration);

    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();

    void onVideoError(AdError error);

    void onVideoInit();

    void onVideoLoading();

    void onVideoPageOpen();

    void onVideoPageClose();
}
