/*
 * Asks the system media scanner to index one file. The constructor connects, the connect callback
 * starts the scan, and the completion callback disconnects, so each instance serves a single scan.
 */
package com.sydetro.handyphoto.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection m_media_scanner;
	private File m_file;

	public SingleMediaScanner(Context context, File file)
	{
		m_file = file;
		m_media_scanner = new MediaScannerConnection(context, this);
		m_media_scanner.connect();
	}

	public void onMediaScannerConnected()
	{
		// A null MIME type lets the scanner infer the type from the file extension.
		m_media_scanner.scanFile(m_file.getAbsolutePath(), null);
	}

	public void onScanCompleted(String path, Uri uri)
	{
		m_media_scanner.disconnect();
	}
}
