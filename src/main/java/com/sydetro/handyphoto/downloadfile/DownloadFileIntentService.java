/*
 * Runs queued downloads one after another on the IntentService worker thread. Each entry peeked
 * from the shared DownloadUrlQueue becomes a DownloadState handed to an HTTPDownloaderThread,
 * whose run executes here. The downloader reports through onChangeStatus, which refreshes the
 * notification and broadcasts the status locally under the "DownloadFileService" action. Bound
 * clients pause, resume or cancel the current downloader through the UpdateService binder.
 */
package com.sydetro.handyphoto.downloadfile;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydetro.handyphoto.SystemOperations;

public class DownloadFileIntentService extends  IntentService implements DownloadFileInfDelegate {
	
	public static final String KStatusId = "StatusId";
	public static final String KMaxProgressId = "MaxProgress";
	public static final String KCurrentProgressId = "CurrentProgress";
	public static final String KBlockSizeId = "BlockSize";
	public static final String KTimeForLoadingLastBlock = "TimeForLoadingLastBlock";
	public static final String KDownloadFileName = "DownloadFileName";
	
	private DownloadFileNotification m_download_file_notification;
	/**
	 * Replaced for each queue entry; the binder methods act on the latest downloader and do
	 * nothing before the first exists.
	 */
	private HTTPDownloaderThread m_download_thread;
	
	public DownloadFileIntentService() {
		super("DownloadFileIntentService");
	}
	
	public IBinder onBind(Intent arg0) {
		return new UpdateService.Stub() {
			
			@Override
			public void resumeDownload() {
				if (m_download_thread != null) m_download_thread.resumeDownload();
			}
			
			@Override
			public void pauseDownload() {				
				if (m_download_thread != null) m_download_thread.pauseDownload();
			}
			
			@Override
			public void canceledDownload() {
				if (m_download_thread != null) m_download_thread.cancelDownload();				
			}
		};
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		try {	
			// Created once per service instance; the pending intent starts this service again with
			// the same intent.
			if (m_download_file_notification == null) {
				m_download_file_notification = new DownloadFileNotification(this);
				PendingIntent pending_intent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				m_download_file_notification.setPendingIntent(pending_intent);			
			}
			DownloadFileContentInf download_file_info;
			while (((download_file_info = DownloadUrlQueue.getInstance().peek()) != null)) {			
						DownloadState download_state = new DownloadState();
						download_state.setDestFileName(download_file_info.getPath());
						download_state.setUrl(download_file_info.getUrl());
						download_state.setAlternativeUrl(download_file_info.getAlternativeUrl());
						download_state.setFileAlias(download_file_info.getFileAlias());
						m_download_thread = new HTTPDownloaderThread();
						m_download_thread.setDownloadState(download_state);
						m_download_thread.setContext(this);
						m_download_thread.setInfDelegate(this);					
						// run is called directly, so the download executes on this worker thread
						// and the loop continues only after it returns.
						m_download_thread.run();
						// The entry is removed only after its download ends, so the queue stays
						// non-empty while a file is in progress.
						DownloadUrlQueue.getInstance().poll();
					}
				}
			 catch (Exception e) {
				e.printStackTrace();
				SystemOperations.e("onHandleIntent download " + e);
			}			
			removeDownloadFileNotification();
		}

	@Override
	public void onChangeStatus(DownloadFileInfo file_info) {			
		updateDownloadFileNotification(file_info);
		sendMessageToDownloadActivity(file_info);
		// A cancel clears the whole queue, so after the current downloader returns the next peek
		// finds nothing and the loop ends.
		if (file_info.state == DownloadStatusConst.KStatusCancelByRequest) {
			DownloadUrlQueue.getInstance().clear();
			removeDownloadFileNotification();
		}
	}
	
	@Override
	public void onDestroy() {
		// Drops entries still queued when the service stops.
		DownloadUrlQueue.getInstance().clear();
		removeDownloadFileNotification();
		super.onDestroy();
	}
	
    private void sendMessageToDownloadActivity(DownloadFileInfo file_info) {
    	Intent intent = new Intent("DownloadFileService");
    	intent.putExtra(KStatusId, file_info.state);
    	// Sizes are narrowed to int because the receivers read them with getIntExtra.
    	intent.putExtra(KMaxProgressId, (int)file_info.file_size);
    	intent.putExtra(KCurrentProgressId, (int) file_info.current_size);
    	intent.putExtra(KBlockSizeId, file_info.last_block_size);
    	intent.putExtra(KTimeForLoadingLastBlock, file_info.time_for_loading_last_block);
    	intent.putExtra(KDownloadFileName, file_info.file_alias);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void updateDownloadFileNotification(DownloadFileInfo fileInfo) {
    	m_download_file_notification.update(fileInfo);
    }
    
	private void removeDownloadFileNotification() {
		m_download_file_notification.removeNotification();
	}

}
