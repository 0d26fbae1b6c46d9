/*
 * Shows the progress of a background download and lets the user pause, resume or cancel it. On
 * creation it registers a local receiver for "DownloadFileService" broadcasts, binds to
 * DownloadFileIntentService and starts it. The binder's UpdateService interface carries button
 * commands to the service, while status broadcasts update the progress bar and texts. A static
 * flag records whether a screen is between onStart and onStop, so other code can check visibility
 * without an instance.
 */
package com.sydetro.handyphoto.downloadfile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydetro.handyphoto.HandyPhotoLib;
import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.SystemOperations;
import com.sydetro.handyphoto.enums.PEAction;

public class DownloadFileActivity extends Activity {
	
	/**
	 * Static, so it reflects whichever instance last passed onStart or onStop.
	 */
	private static boolean m_activity_is_visible = false;
	
	public static boolean isActivityVisible() {
		return m_activity_is_visible;
	}
	
	public static void setActivityVisibleState(boolean activity_is_visible) {
		m_activity_is_visible = activity_is_visible;
	}
		
	private ProgressBar m_progress_bar; 
    private TextView m_status_text; 
    private TextView m_progress_fraction; 
    private TextView m_progress_percent; 
    private TextView m_average_speed; 
    private TextView m_time_remaining; 
    private Button	 m_run_in_background_button;
    private Button	 m_pause_button;
    private Button	 m_close_button;
    /**
     * Local view of the service's paused state; it starts false for each new screen, even if the
     * download was paused earlier.
     */
    private boolean  m_is_pause = false;
    
    private DownloadFileBroadcastReceiver download_file_broadcast_receiver;
    
    /**
     * Null until onServiceConnected runs; both buttons ignore clicks while it is null.
     */
    private UpdateService iService = null;
    
    private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SystemOperations.d("onServiceDisconnected");
			iService = null;
			// Losing the service closes this screen, since no command could reach the download any
			// more.
			DownloadFileActivity.this.finish();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SystemOperations.d("onServiceConnected");
			// asInterface wraps the binder; for a service in the same process it returns the local
			// Stub object itself.
			iService = UpdateService.Stub.asInterface(service);
		}
	};
    
    @Override
	public void onStart() {
		super.onStart();
		m_activity_is_visible = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		m_activity_is_visible = false;
	}
    
    /**
     * Must run before any broadcast arrives, because the receiver writes to the views found here.
     */
    private void initializeDownloadUIView() {
    	setContentView(com.sydetro.handyphoto.resources.R.LAYOUT.expansion_file_download_view);
    	 
    	m_status_text = (TextView) findViewById(com.sydetro.handyphoto.resources.R.ID.statusText);    
    	m_progress_bar = (ProgressBar) findViewById(com.sydetro.handyphoto.resources.R.ID.expDownProgressBar);
        m_progress_fraction = (TextView) findViewById(com.sydetro.handyphoto.resources.R.ID.progressAsFraction);
        m_progress_percent = (TextView) findViewById(com.sydetro.handyphoto.resources.R.ID.progressAsParcent);
        m_average_speed = (TextView) findViewById(com.sydetro.handyphoto.resources.R.ID.progressAverageSpeed);
        m_time_remaining = (TextView) findViewById(com.sydetro.handyphoto.resources.R.ID.progressTimeRemaining);
        m_run_in_background_button  = (Button)findViewById(com.sydetro.handyphoto.resources.R.ID.btnExpRunInBackground);
        m_run_in_background_button.setText(com.sydetro.handyphoto.resources.R.STRING.run_in_background);
        m_run_in_background_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only closes the screen; the service keeps downloading and broadcasting.
				DownloadFileActivity.this.finish();
			}
		});
        
        m_pause_button = (Button)findViewById(com.sydetro.handyphoto.resources.R.ID.btnExpPause);
        m_pause_button.setText(com.sydetro.handyphoto.resources.R.STRING.pause_download);
        m_pause_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (iService == null) return;
				try {
					if (m_is_pause) {
						iService.resumeDownload();
					} else {
						iService.pauseDownload();
					}
					// Flipped after the remote call, so a RemoteException leaves both the flag and
					// the label on the last successful command.
					m_is_pause = !m_is_pause;
					updatePauseButton();
				} catch (RemoteException e) {
					e.printStackTrace();
					SystemOperations.e("initializeDownloadUIView pause " + e);
				}
			}
		});
        
        m_close_button = (Button)findViewById(com.sydetro.handyphoto.resources.R.ID.btnClose);
        m_close_button.setText(com.sydetro.handyphoto.resources.R.STRING.close_download);
        m_close_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (iService == null) return;
				try {
					// Requests cancellation only; this handler does not close the screen.
					iService.canceledDownload();
				} catch (RemoteException e) {
					e.printStackTrace();
					SystemOperations.e("initializeDownloadUIView close " + e);
				}				
			}
		});
    }
    
    private void updatePauseButton() {
    	// The label names the next action: pause while running, resume while paused.
    	m_pause_button.setText( !m_is_pause ? com.sydetro.handyphoto.resources.R.STRING.pause_download : com.sydetro.handyphoto.resources.R.STRING.resume_download);
    }
    
    private void updateProgress(final int max_progress, final int current_progress) {
    	// Posted to the UI thread so the bar can be updated from any calling thread.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_progress_bar.setMax(max_progress);
		    	m_progress_bar.setProgress(current_progress);
			}
		});
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeDownloadUIView();
		IntentFilter filter = new IntentFilter();	    
	    filter.addAction("DownloadFileService");
	    download_file_broadcast_receiver = new  DownloadFileBroadcastReceiver();
	    LocalBroadcastManager.getInstance(this).registerReceiver(download_file_broadcast_receiver, filter);
	    
	    Intent download_intent = new Intent(this, DownloadFileIntentService.class);
	    // Flag 0 means binding does not create the service; startService next creates it and
	    // queues the intent for onHandleIntent, after which the pending bind connects.
	    bindService(download_intent, mConnection, 0);
	    startService(download_intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (download_file_broadcast_receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(download_file_broadcast_receiver);
		}
		// mConnection is set by its initializer, so this unbinds the connection made in onCreate.
		if (mConnection != null) {
			unbindService(mConnection);
		}
	}
	
	private class DownloadFileBroadcastReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals("DownloadFileService")) {	        	
	        	// Missing integer extras read as 0.
	        	int status_id = intent.getIntExtra(DownloadFileIntentService.KStatusId, 0);
	        	switch (status_id) {
	        	case DownloadStatusConst.KStatusDownload:
	        		final int max_progress = intent.getIntExtra(DownloadFileIntentService.KMaxProgressId, 0);
	        		final int current_progress = intent.getIntExtra(DownloadFileIntentService.KCurrentProgressId, 0);
	        		String downloadFileName = intent.getStringExtra(DownloadFileIntentService.KDownloadFileName);
	        		updateProgress(max_progress, current_progress);
	        		// Sizes arrive as int extras and are widened to long for the shared helpers;
	        		// for example max 2048 and current 1024 give "50%" and "1.00KB/2.00KB".
	        		m_progress_percent.setText(DownloadFileInfo.getPercentText((long)max_progress , (long)current_progress));
	        		m_progress_fraction.setText(DownloadFileInfo.getProgressText((long)max_progress , (long)current_progress));
	        		m_status_text.setText(DownloadStatusConst.getStatusString(status_id, DownloadFileActivity.this) + " : " + downloadFileName);
	        		break;
	        	case DownloadStatusConst.KStatusCompleted:
		    		// Completion is handed to HandyPhotoLib as an action; no text is updated here.
		    		HandyPhotoLib.doAction(PEAction.KDownloadExpansionFileDone);
	        		break;
	        	default:
	        		m_status_text.setText(DownloadStatusConst.getStatusString(status_id, DownloadFileActivity.this));
	        		break;
	        	}	        	
	        }
	    }		
	}
}
