/*
 * Contract for a download manager: it is initialised with a context, queues files by tag, controls
 * the transfer, and reports whether it is active.
 */
package com.sydetro.handyphoto.downloadfile;

import android.content.Context;

/*
 * Интерфейс для скачивания файла
 */
public interface IDownloadFileManager {
    public void initDownloadManager(Context _context);
    public void add(String _file_tag);
    public void cancelDownload();
    public void resumeDownload();
    public void stopDownload();
    public void close();
    public boolean isActive();
}
