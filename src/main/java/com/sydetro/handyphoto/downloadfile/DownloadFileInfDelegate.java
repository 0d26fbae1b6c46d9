/*
 * Callback through which a download reports each status change.
 */
package com.sydetro.handyphoto.downloadfile;

public interface DownloadFileInfDelegate {
	void onChangeStatus(DownloadFileInfo file_info); 
}
