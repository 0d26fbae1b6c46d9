/*
 * Lets app code queue files and control the download service without a screen. add builds primary
 * and alternative URLs and a destination path, pushes them onto DownloadUrlQueue and starts
 * DownloadFileIntentService when not active; startService registers a local status receiver and
 * binds, so pause, resume and cancel reach the service through UpdateService. Status broadcasts
 * become postponed HandyPhotoLib actions and short toasts.
 */
package com.sydetro.handyphoto.downloadfile;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydetro.handyphoto.APKExpansionFilesManager;
import com.sydetro.handyphoto.HandyPhotoLib;
import com.sydetro.handyphoto.SystemOperations;
import com.sydetro.handyphoto.enums.PEAction;

import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFileManager implements IDownloadFileManager {

	private UpdateService m_service = null;
	private DownloadFileBroadcastReceiver m_download_file_broadcast_receiver;
	/**
	 * Set on start, resume and connect; cleared on stop, cancel, close and disconnection.
	 */
	private boolean m_is_active = false;
	private Context m_context;
	/**
	 * Created lazily in startService and reset to null by disconnect, so each start binds a fresh
	 * connection.
	 */
	private ServiceConnection m_connection = null;
	
	public DownloadFileManager(Context context) {
		initDownloadManager(context);
	}

	public void initDownloadManager(Context context) {
		m_context = context;
	}
	
	/**
	 * Cancellation goes through the bound service before disconnect drops the binding, then the
	 * service is stopped.
	 */
	public void close() {
		closeDownload();
		stopService();
		m_is_active = false;
	}
	
	public void resumeDownload() {
		try {
			if (m_service != null) {	
				m_service.resumeDownload();
			}
		} catch (RemoteException e) {
			SystemOperations.d("resumeDownload " + e);
			e.printStackTrace();
		}
		// Marked active even when no service is bound and nothing was sent.
		m_is_active = true;
	}
	
	public void stopDownload() {
		try {
			if (m_service != null) {	
				m_service.pauseDownload();
			}
		} catch (RemoteException e) {
			SystemOperations.d("stopDownload " + e);
			e.printStackTrace();
		}
		m_is_active = false;
	}
	
	public void cancelDownload() {
		try {
			if (m_service != null) {
				m_service.canceledDownload();
			}
		} catch (RemoteException e) {
			SystemOperations.d("cancelDownload " + e);
			e.printStackTrace();
		}
		m_is_active = false;
	}

	public boolean isActive() {
		return m_is_active;
	}
	
	protected synchronized void startService() {
		// Set before binding, so an add thread checking isActive afterwards skips starting again.
		m_is_active = true;
	    IntentFilter filter = new IntentFilter();	    
	    filter.addAction("DownloadFileService");
	    // Drops any earlier receiver and binding first, so repeated starts do not stack receivers
	    // or connections.
	    disconnect(); 
	    if (m_download_file_broadcast_receiver == null) {
	    	m_download_file_broadcast_receiver =  new DownloadFileBroadcastReceiver();
	    }
	    if (m_connection == null) {
	    	m_connection = new DownloadFileServiceConnection();
	    }
	    LocalBroadcastManager.getInstance(m_context).registerReceiver(m_download_file_broadcast_receiver, filter);
	    
	    Intent download_intent = new Intent(m_context, DownloadFileIntentService.class);
	    m_context.bindService(download_intent, m_connection, 0);
	    m_context.startService(download_intent);
	}
	
	protected synchronized void stopService() {	
		Intent download_intent = new Intent(m_context, DownloadFileIntentService.class);
		SystemOperations.d("Service stopped : " + m_context.stopService(download_intent));
	}
	
	protected void closeDownload() {
		cancelDownload();		
		disconnect();
	}

	protected synchronized void disconnect() {		
		SystemOperations.d("ondisconnect");
		if (m_download_file_broadcast_receiver != null) {			
			LocalBroadcastManager.getInstance(m_context).unregisterReceiver(m_download_file_broadcast_receiver);
			m_download_file_broadcast_receiver = null;
		}
		if (m_connection != null) {
			m_context.unbindService(m_connection);
			m_connection = null;
		}
	}
	
	/**
	 * Work runs on a new thread per call, so entries reach the queue in thread scheduling order,
	 * not necessarily call order.
	 */
	public synchronized void add(final String file_name) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SystemOperations.d("DownloadFileManager add file_name = " + file_name + " active threads count = " + java.lang.Thread.activeCount());
				String expansionFolderPath = APKExpansionFilesManager
						.getExpansionFolderPath(m_context.getApplicationContext());
				try {
					// A malformed URL skips queueing this file but still falls through to the
					// start check.
					URL url = new URL(DownloadUrlQueue.KServerURL + file_name);
					URL alternative_url = new URL(DownloadUrlQueue.KAlternativeServerURL + file_name);
					String path_file = expansionFolderPath+ "/" + file_name;
					DownloadFileContentInf download_file_info = new DownloadFileContentInf(url, alternative_url, path_file, file_name);
					DownloadUrlQueue.getInstance().push(download_file_info);
				} catch (MalformedURLException e) {
					SystemOperations.e("DownloadFileManager add " + e);
					e.printStackTrace();
				}					
				// When a run is already active, the service's loop picks the new entry up from the
				// shared queue.
				if (!isActive()) {
					SystemOperations.d("onStartService");
					startService();
				}					
			}
		});
		t.start();
	}

	protected class DownloadFileBroadcastReceiver extends BroadcastReceiver {
		
		/**
		 * Last text shown, used to suppress repeating the same error message.
		 */
		private String m_current_text_message = "";
		Toast m_current_message = null;
		
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("DownloadFileService")) {	        	
	        	int status_id = intent.getIntExtra(DownloadFileIntentService.KStatusId, 0);
	        	boolean is_error_status = false;
	        	SystemOperations.d(DownloadStatusConst.getStatusString(status_id, m_context));
	        	switch (status_id) {
	        	case DownloadStatusConst.KStatusCompleted:	   
	        		// Both outcomes are queued with postponeAction, whereas the download screen
	        		// calls doAction.
	        		HandyPhotoLib.postponeAction(PEAction.KDownloadExpansionFileDone);
	        		break;
	        	case DownloadStatusConst.KStatusFailed:
	        	case DownloadStatusConst.KStatusSDCardUnavailable:
	        	case DownloadStatusConst.KStatusLowDiskSpace:        	
	        	case DownloadStatusConst.KStatusFailedHTTPRead:
	        	case DownloadStatusConst.KStatusFailedWriteDataToFile:
	        	case DownloadStatusConst.KStatusNoNetworkConnection:
	        	case DownloadStatusConst.KStatusConnectionRefused:
	        	case DownloadStatusConst.KStatusFailedHTTPRequest:
	        		is_error_status = true;
	        		HandyPhotoLib.postponeAction(PEAction.KDownloadExpansionFileFailed);
	        		break;    
	        	}	        	        	
	        	if (m_current_message == null) {
	        		m_current_message = Toast.makeText(m_context, DownloadStatusConst.getStatusString(status_id, m_context), Toast.LENGTH_SHORT);
	        	}
	        	String status_text = DownloadStatusConst.getStatusString(status_id, m_context);
	        	// Non-error statuses are always shown; an error shows only when its text differs
	        	// from the last one, so repeated failures of one kind toast once.
	        	if (!m_current_text_message.equals(status_text) || !is_error_status) {
	        		m_current_message.setText(status_text);
	        		m_current_message.show();
	        		m_current_text_message = status_text;
	        	}
	        }
			
		}
	}	
	
	protected class DownloadFileServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SystemOperations.d("onServiceDisconnected");
			// Clearing the binder, flag, receiver and binding lets a later add start the service
			// again.
			m_service = null;
			m_is_active = false;
			disconnect();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SystemOperations.d("onServiceConnected");
			m_service = UpdateService.Stub.asInterface(service);
			m_is_active = true;
		}
	};
	
}
