/*
 * Declares the control side of a download: abort, pause, continue and status requests, client
 * Messenger registration, and option flags.
 */
package com.sydetro.handyphoto;

import android.os.Messenger;

public interface IDownloaderService {

	public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;
	
	void requestAbortDownload();

	void requestPauseDownload();

	void requestContinueDownload();

	/**
	 * Request the current state of the download
	 */
	void requestDownloadStatus();

	void onClientUpdated(Messenger clientMessenger);

	void setDownloadFlags(final int flags);
}
