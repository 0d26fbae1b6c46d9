// Stand-in for the APK-expansion downloader library's DownloadProgressInfo (speed in bytes per millisecond).
package com.sydetro.handyphoto;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
