// Stand-in for the APK-expansion downloader library's Helpers: file names, file checks and progress texts.
package com.sydetro.handyphoto;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** Looks in <external storage>/Android/obb/<package>. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + c.getPackageName() + "/" + fileName);
        if (file.exists()) {
            if (file.length() == fileSize) return true;
            if (deleteFileOnMismatch) file.delete();
        }
        return false;
    }

    /** Kilobytes per second, from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** "hh:mm" from an hour on, else "mm:ss". */
    public static String getTimeRemaining(long timeRemainingMillis) {
        long seconds = timeRemainingMillis / 1000;
        if (seconds >= 3600) return String.format("%02d:%02d", seconds / 3600, seconds / 60 % 60);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format("%.2fMB/%.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /**
     * This stub lets several states share one text: states 1 to 3 all read as connecting, 6 to 14
     * as paused, and 16 to 19 as failed. The downloader library gives most of these states a text
     * of their own.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1:
            case 2:
            case 3:
                return R.string.state_connecting;
            case 4:
                return R.string.state_downloading;
            case 5:
                return R.string.state_completed;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return R.string.state_paused;
            case 15:
                return R.string.state_failed_unlicensed;
            case 16:
            case 17:
            case 18:
            case 19:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }
}
