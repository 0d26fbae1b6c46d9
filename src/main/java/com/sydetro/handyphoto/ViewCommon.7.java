package com.sydetro.handyphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydetro.handyphoto.downloadfile.DownloadFileActivity;
import com.sydetro.handyphoto.downloadfile.DownloadFileContentInf;
import com.sydetro.handyphoto.downloadfile.DownloadFileManager;
import com.sydetro.handyphoto.downloadfile.DownloadUrlQueue;
import com.sydetro.handyphoto.downloadfile.IDownloadFileManager;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.expansionfile.ExpansionFileDownloaderActivity;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.utils.Device;
import com.sydetro.handyphoto.utils.FileUtil;
import com.sydetro.handyphoto.utils.PermissionManager;
import com.sydetro.handyphoto.utils.ResUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class ViewCommon  extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnClickListener, View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener {
	public String getExpansionFolderPath()
	{
		return APKExpansionFilesManager.getExpansionFolderPath(getApplicationContext());
	}
	public void startDownloadExpansionFile(){
		startActivity(new Intent().setClass(this, ExpansionFileDownloaderActivity.class));
	}
	/**
	 * Returns true when the expansion files are not yet delivered. If the download state is -1,
	 * the user is asked first and a timer polls for completion. Otherwise the downloader activity
	 * is opened straight away.
	 */
	public boolean downloadExpansionFilesIfNeed()
	{
		//check and need's download start expansionFileDownloaderActivity
		boolean needs_download = !ExpansionFileDownloaderActivity.expansionFilesDelivered( this );
		if (needs_download){
			if (ExpansionFileDownloaderActivity.getDownloadState() == -1) {
				final Intent dlg = new Intent(this, DialogYesNo.class);
				dlg.putExtra("Text", getString(R.string.needs_download_expension_file));
				this.startActivityForResult(dlg, 506);
				//start timer to check download finish
				m_download_exp_file_timer = new Timer();
				// Polls every 200 ms, starting immediately.
				m_download_exp_file_timer.schedule(new UpdateTimeTask(), 0, 200);
			} else
				startDownloadExpansionFile();
		}
		return needs_download;
	}
	private Timer m_download_exp_file_timer;
	/** TimerTask for execute action from timer. */
	private class UpdateTimeTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so the toast is posted to the UI thread. The state is
		 * reset to -1 so a later call asks again.
		 */
		public void run() {
			if (ExpansionFileDownloaderActivity.getDownloadState() == 5) {
				//need stop timer
				m_download_exp_file_timer.cancel();
				runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ViewCommon.this, getString(R.string.tex_finish_download), Toast.LENGTH_SHORT).show();
				}});
				ExpansionFileDownloaderActivity.setDownloadState(-1);
			}
		};//run
	}
	public synchronized void downloadExpansionFile(final String fileName) {
		SystemOperations.d("downloadExpansionFile " + fileName);
		Integer networkType = getConnectedNetworkType();
		if (networkType == null) {
			showNoConnectionToast();
		} else {
			// Network types other than Wi-Fi and mobile fall through, and nothing is downloaded.
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				addFileInDownloadQueue(fileName);
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				// The mobile-data question is asked only once. Later calls queue the file only if
				// use of mobile data has been allowed; otherwise the request is dropped without
				// feedback.
				if (!isUseMobileNetworkDialogShown()) {
					showUseMobileNetworkWarning(fileName);
				} else if (isAllowedToUseMobileNetwork()) {
					addFileInDownloadQueue(fileName);
				}
			}
		}
	}
	/**
	 * Queues both the primary and the alternative server URL for the same target path. If a URL is
	 * malformed, nothing is queued, but the download activity is still started.
	 */
	public synchronized void downloadExpansionFileWithDialog(final String fileName){
		try {
			String folder = APKExpansionFilesManager.getExpansionFolderPath(getApplicationContext());
			DownloadUrlQueue queue = DownloadUrlQueue.getInstance();
			queue.push(new DownloadFileContentInf(
					new URL(DownloadUrlQueue.KServerURL + fileName),
					new URL(DownloadUrlQueue.KAlternativeServerURL + fileName),
					folder+"/"+fileName,
					fileName));
		}
		catch(MalformedURLException _e){
			_e.printStackTrace();
		}
		//check and need's download start downloadFileActivity
		if (!DownloadFileActivity.isActivityVisible())
			startActivity(new Intent(this, DownloadFileActivity.class));
	}
	@SuppressLint("ShowToast")
	private void showNoConnectionToast() {
		// This may be called from a non-UI thread, so the toast is built and shown on the UI
		// thread. It is created once and reused so the throttle tag persists.
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_no_connection_toast == null) {
					final String text = getString(com.sydetro.handyphoto.resources.R.STRING.ios_no_internet_connection_available_len32);
					m_no_connection_toast = Toast.makeText(ViewCommon.this, text, Toast.LENGTH_SHORT);
				}
				Toast tost = m_no_connection_toast;
				Long current_time = SystemClock.uptimeMillis();
				// The view tag stores the time shown plus 1000, and it is compared after another
				// 1000 is added. So repeats are held back for 2000 ms: a toast shown at 5000
				// blocks further ones until after 7000.
				Long last_showed_toast_time = (Long)tost.getView().getTag();
				if (last_showed_toast_time == null) last_showed_toast_time = 0L;
				if (current_time > last_showed_toast_time + 1000) {
					tost.getView().setTag(current_time + 1000);
					tost.show();
				}
			}
		});
	}
	private boolean m_use_modile_dlg_shown;
	private Toast m_no_connection_toast;
	private boolean m_allowed_to_use_mobile_network;
	/**
	 * The manager is created lazily. stopDownloadingExpansionFiles closes it and clears the field,
	 * so the next request starts a fresh one.
	 */
	private void addFileInDownloadQueue(String fileName) {
		if (m_download_file_manager == null) {
			m_download_file_manager = new DownloadFileManager(this);
		}
		m_download_file_manager.add(fileName);
	}
	public void stopDownloadingExpansionFiles(){
		if(m_download_file_manager != null){
			m_download_file_manager.close();
		}
		m_download_file_manager = null;
	}
	private boolean isUseMobileNetworkDialogShown() {
		return m_use_modile_dlg_shown;
	}
	private boolean isAllowedToUseMobileNetwork() {
		return m_allowed_to_use_mobile_network;
	}
	private void setUseMobileNetwork(boolean value) {
		m_allowed_to_use_mobile_network = value;
	}
	private void showUseMobileNetworkWarning(String fileName) {
		Intent intent = new Intent().setClass(this, DialogYesNo.class);
		intent.putExtra("Text", "Use mobile data?");
		intent.putExtra("FileName", fileName);
		startActivityForResult(intent, 511);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		m_use_modile_dlg_shown = true;
	}
	/**
	 * Returns null both when there is no active network and when it is not yet connected. Callers
	 * treat the two cases the same.
	 */
	private Integer getConnectedNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return null;
		} else if (ni.isConnected()) {
			return ni.getType();
		} else {
			return null;
		}
	}
	private IDownloadFileManager m_download_file_manager;
    public enum NextAction {
    	KNoAction,
    	KCloseApp,
    	KOpenNewImage,
    	KOpenNewImageFromGallery,
    	KOpenNewImageFromCamera
    }

	/**
	 * A ".dat" suffix is stripped to get the raw resource name; every occurrence is removed, not
	 * only the last. Parent directories are created as needed, and failures are only logged.
	 */
	public void copyResource(String res_name, String des_file){
		SystemOperations.d("Resource name : " + res_name + ", des file : " + des_file);
		res_name = res_name.replace(".dat", "");
		int res_id = findRawResourceByName(this, res_name);
		InputStream is = this.getResources().openRawResource(res_id);
		File dest_file = new File(des_file);
		try
		{
			File dir = dest_file.getParentFile();
			if (!dir.exists() && !dir.mkdirs())
			{
				throw new IllegalStateException("Couldn't create dir: " + dir);
			}
			File f = dest_file;
			f.createNewFile();
			OutputStream fos = new FileOutputStream(f);
			final int KMaxReadSize = 4096;
			int readed_size = 0;
			byte buffer[] = new byte[KMaxReadSize];
			// read returns -1 at end of stream. The loop also stops on a 0-byte read.
			while((readed_size = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readed_size);
			}
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// The resource stream is closed in its own try so it is released even when the copy fails.
		try {
			is.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes, on a background thread, every file under dir whose path is not in files. An empty
	 * array deletes all of them. Exclusions match only if they equal exactly the path strings
	 * produced by FileUtil.getFilesListFromDirectory.
	 */
	protected synchronized void removeExtraFileFromDirectory(final String dir, final String[] files, final boolean scan_sub_folders)
	{
		final List<String> excludedFiles = Arrays.asList(files); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> all_files = new ArrayList<>();
				FileUtil.getFilesListFromDirectory(dir, all_files, scan_sub_folders);
				for(String file_name : all_files){
					if (files.length == 0 || !excludedFiles.contains(file_name)){
						File file_obj = new File(file_name);
						if (file_obj.exists() && file_obj.delete())
							SystemOperations.d("Delete file : " + file_name);
						else
							SystemOperations.d("Can't delete file : " + file_name);
					}
				}
			}
		}).start();
	}
	public void removeObbFiles(){
		final String path = APKExpansionFilesManager.getExpansionObbFileDir(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtil.deleteDirectory(new File(path));
			}
		}).start();
	}

	protected void flurryOpenedImageEvent(String imageName, String imageType, int width, int height, float scale){}

	protected void flurrySavedImageEvent(String imageName){}
	protected void flurryManagerLogEvent(String event_name){}
	protected void flurryManagerLogEvent(String event_name, Object obj){}

	protected void showUseFlurryDialogIfNeeded(){}

	protected void changeHelpButtonStateIfNeeded(){}

    /**
     * Unrecognised action types return default_result unchanged. A positive alpha is passed on as
     * the second flag of openPictureFromLibrary.
     */
    double onAction(double default_result, int type, double value, double alpha)
    {
        double result = default_result;
        if (type == PEAction.KNewImageNeeded.getId()) {
        	openPictureFromLibrary(true, alpha > 0);
            result = 0;
        }
        else
        if (type == PEAction.KGetInterfaceParameter.getId())
        	result = getInterfaceParameter((int)value); 
        else
        if (type == PEAction.KNeedsBigMenu.getId()) {
        	// The big and small menu answers are always opposite: only device type 2 gets the big
        	// menu.
        	result = (Device.getType(this) != 2)? 0 : 1;
        }
        else
        if (type == PEAction.KNeedsSmallMenu.getId())
        	result = (Device.getType(this) == 2)? 0 : 1;
        
        return result;
    }
    double getInterfaceParameter(int type) {
    	switch(type){
    		case 0:
    			return 0;
    		case 1:
    		case 3:
    		case 5:
    			return getResources().getDimensionPixelSize(R.dimen.menu_icon_offset_horizontal);
    		case 2:
    		case 4:
    		case 6:
    			return getResources().getDimensionPixelSize(R.dimen.menu_icon_offset_vertical);
    		case 7:
    			return getResources().getDisplayMetrics().density;
    		case 8: {
    			int id = R.drawable.ur_panel;
    			ResUtils.Size size = ResUtils.getResourceSize(this, id);
    			// width in the high 16 bits, height in the low ones
    			return (size.width << 16) + size.height;
    		}
    		case 9: {
    			DisplayMetrics metrics = getResources().getDisplayMetrics();
    			int high;
    			float low;
    			if (Device.getType(this) == 2) {
    				high = (int)(-160 * metrics.density);
    				low = -100 * metrics.density;
    			} else {
    				high = (int)(-100 * metrics.density);
    				low = -50 * metrics.density;
    			}
    			// two offsets packed into one int: high 16 bits and low 16 bits
    			return ((int) low & 0xffff) | (high << 16);
    		}
    		case 10:
    			return 1;
    		case 11:
    			return 0;
			// Any id outside 0..11 is rejected instead of returning a default.
			default: throw new RuntimeException("Unknown param id!");
    	}
    }
	public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            SystemOperations.ShowLog("handyphoto", "creating OpenGL ES 2.0 context");
            // Checked before creation too, so an error left by earlier EGL calls is not blamed on
            // eglCreateContext.
            checkEglError("Before eglCreateContext", egl);
            // Requests an OpenGL ES 2 context. The attribute list must end with EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }


    public native void setObject();
    /**
     * Rotates a square img_dim x img_dim pixel array in place by 90 degrees clockwise: the new
     * cell (i, j) takes the old cell (img_dim-1-j, i). The buffer must have an accessible backing
     * array of at least img_dim*img_dim ints.
     */
    static private void rotateArray(IntBuffer arr, int img_dim){
    	for (int i = 0; i < img_dim / 2; ++i) {
			for (int j = 0; j < img_dim / 2; ++j) {
				// Each pass moves four cells of one ring in a cycle. For img_dim 4 with i=0 and
				// j=0, the indices are 0, 3, 15 and 12.
				int idx1 = img_dim * i + j;
				int idx2 = j * img_dim + (img_dim - 1 - i);
				int idx3 = (img_dim - 1 - i) * img_dim + (img_dim - 1 - j);
				int idx4 = (img_dim - 1 - j) * img_dim + i;
		        int[] arr2 = arr.array();
				int tmp = arr2[idx1];
				arr2[idx1] = arr2[idx4];
				arr2[idx4] = arr2[idx3];
				arr2[idx3] = arr2[idx2];
				arr2[idx2] = tmp;
			}
		}

    }
    public int getMaxUncropSize(){
    	return 36;
    }

	private void requestPermission() {
		PermissionManager.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
	}
	/**
	 * Below Android M, permissions are granted at install time and nothing is done. Otherwise
	 * there are three cases. With no rationale and no recorded denial, the system prompt is shown.
	 * With no rationale but a recorded denial, the system will not prompt again, so the user is
	 * sent to app settings. When a rationale is due, it is explained first.
	 */
	private void showDialogsOrRequestPermission(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean mShouldShow = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			boolean mDenied = Settings.getDeniedWriteToExternalStorage(this, false);

			if (!mShouldShow && !mDenied){
				requestPermission();
			} else if (!mShouldShow && mDenied){
				showSettingsDialog();
			} else if (mShouldShow){
				showExplanationDialog();
			}
		}
	}
	/**
	 * Refusing storage access closes the activity. Back cannot cancel the dialog, so the cancel
	 * listener runs only if it is cancelled in code.
	 */
	private void showExplanationDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_access_is_required_to_let));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestPermission();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_dont_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showSettingsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_you_wont_be_able_to_edit_photos));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_settings_d741053), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToSettings();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_cancel_6ab7d18), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	private void goToSettings() {
		Intent myAppSettings = new Intent();
		myAppSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(myAppSettings);
	}

	private void requestCameraPermission() {
		PermissionManager.requestPermission(this, Manifest.permission.CAMERA,
				PermissionManager.CAMERA_REQUEST);
	}
	private void showCameraSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_handy_photo_doesnt_have_aaccess));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_settings_d741053), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToSettings();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_cancel_6ab7d18), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	private void showCameraExplanationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_allow_handy_photo_to_access));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestCameraPermission();
			}
		});
		// Unlike storage, refusing the camera only dismisses the dialog and the activity stays
		// open.
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_dont_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	private void showDialogsOrRequestCameraPermission() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean mShouldShow = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
			boolean mDenied = Settings.getDeniedCameraUsage(this, false);

			if (!mShouldShow && !mDenied) {
				requestCameraPermission();
			} else if (!mShouldShow && mDenied){
				showCameraSettingsDialog();
			} else if (mShouldShow){
				showCameraExplanationDialog();
			}
		}
	}

	private void ShowMemoryInfo() {}

	/**
	 * Any format code other than 402 and 403 yields ".jpg".
	 */
	private String getExtension(int format) {
		if (format == 402)
			return ".png";
		else if (format == 403)
			return ".tiff";
		return ".jpg";
	}

	public interface ScreenCapturer {
		public void takeScreenShot(GL10 gl, int w, int h);
	}

	public interface IPermissionListener {
		void onPermissionGranted();
	}

	public void onStartPickFromCameraError(String file_name) {
		
	}
}
