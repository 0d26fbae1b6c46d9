/*
 * Answers an alarm broadcast by asking DownloaderClientMarshaller to start
 * ExpansionFileDownloaderService when needed, passing it a pending intent that opens
 * ExpansionFileDownloaderActivity.
 */
package com.sydetro.handyphoto.expansionfile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sydetro.handyphoto.DownloaderClientMarshaller;

/**
 * Restarts the expansion file download when the download service's alarm goes off.
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = new Intent(context, ExpansionFileDownloaderActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP brings
        // back an open instance instead of stacking another.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A missing package is only printed, and the broadcast ends either way.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, ExpansionFileDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
