/*
 * Shows download progress as a custom status-bar notification. update() copies a DownloadFileInfo
 * into the inherited title, description, progress and icon fields through setters, then posts a
 * notification. getNotification() builds that notification from those fields as a RemoteViews
 * layout with a progress bar. Every post uses one fixed ID, so each update replaces the previous
 * notification instead of adding another one. On API 26 and later, the constructor first registers
 * the channel that the builder refers to.
 */
package com.sydetro.handyphoto.downloadfile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.sydetro.handyphoto.R;

/**
 * Класс для отображения информации о загрузке в status bar
 */
public class DownloadFileNotification extends AbsDownloadFileNotification {
    static final String LOGTAG = "DownloadFileNotification";

    /**
     * Must match the channel registered in the constructor, because on API 26 and later a
     * notification posted to an unregistered channel is not shown.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "HP_channel";
    /**
     * A single fixed ID means each notify call replaces the previous download notification.
     */
    public static final int NOTIFICATION_ID = 888;

    private Context m_context;
    private NotificationManager m_notification_manager;
    private PendingIntent m_pending_intent;

    public PendingIntent getPendingIntent() {
        return m_pending_intent;
    }

    public void setPendingIntent(PendingIntent _pending_intent) {
        this.m_pending_intent = _pending_intent;
    }

    public DownloadFileNotification(Context _context) {
        this.m_context = _context;
        m_notification_manager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "HP_Notifications";
            // Low importance shows the notification without sound; lights and vibration are
            // switched off as well, so frequent progress updates stay quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            mChannel.setDescription(""); // Configure the notification channel.

            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            m_notification_manager.createNotificationChannel(mChannel);
        }
    }

    public void onDownloadStateChange(int status) {
        // The status argument is used as the current progress value of the bar, not as a
        // DownloadStatusConst code.
        m_notification_manager.notify(NOTIFICATION_ID, getNotification(status));
    }

    /**
     * The status argument fills the bar relative to m_max_progress, so max 2000000 with status
     * 500000 shows a quarter full bar.
     */
    protected Notification getNotification(int status) {
        RemoteViews contentView = new RemoteViews(m_context.getPackageName(), com.csqianyu.blocks.photo.R.layout.status_bar_ongoing_event_progress_bar);
        contentView.setTextViewText(androidx.media.R.id.title, m_title_string);
        contentView.setViewVisibility(com.csqianyu.blocks.photo.R.id.description, View.VISIBLE);
        contentView.setTextViewText(com.csqianyu.blocks.photo.R.id.description, m_description);
        contentView.setViewVisibility(com.csqianyu.blocks.photo.R.id.progress_bar_frame, View.VISIBLE);
        // False makes the bar determinate, so it shows the actual fraction.
        contentView.setProgressBar(com.csqianyu.blocks.photo.R.id.progress_bar, (int) m_max_progress, status, false);
        contentView.setViewVisibility(com.csqianyu.blocks.photo.R.id.time_remaining, View.VISIBLE);
        // Appending an empty string turns m_time_remaining into text whatever its type.
        contentView.setTextViewText(com.csqianyu.blocks.photo.R.id.time_remaining, m_time_remaining + "");
        contentView.setTextViewText(com.csqianyu.blocks.photo.R.id.progress_text, m_progress_text);
        contentView.setImageViewResource(com.csqianyu.blocks.photo.R.id.appIcon, m_icon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(m_context.getString(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(m_icon)
            .setCustomContentView(contentView)
            .setAutoCancel(true)
            .setContentIntent(m_pending_intent)
            .setChannelId(NOTIFICATION_CHANNEL_ID);

        return builder.build();
    }

    @Override
    public void update(DownloadFileInfo _info) {
        // All fields are set before onDownloadStateChange, because getNotification reads them when
        // it builds the layout.
        setIcon(android.R.drawable.stat_sys_download);
        setDescription(DownloadFileInfo.getProgressText(_info.file_size, _info.current_size));
        setProgress(_info.current_size);
        setMaxProgress(_info.file_size);
        setProgressText(DownloadFileInfo.getPercentText(_info.file_size, _info.current_size));
        setTimeRemaining("");
        setTitleString("" + DownloadStatusConst.getStatusString(_info.state, m_context));

        // The byte count is narrowed to int to serve as the bar's progress value.
        onDownloadStateChange((int) _info.current_size);
    }

    public void removeNotification() {
        // cancelAll removes every notification of this app, not only the one posted under
        // NOTIFICATION_ID.
        m_notification_manager.cancelAll();
    }
}
