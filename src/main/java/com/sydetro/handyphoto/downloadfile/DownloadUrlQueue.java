/*
 * Keeps one shared first-in, first-out queue of pending download entries, created lazily on the
 * first getInstance call. push skips an entry the queue already contains. poll removes the head
 * and peek only reads it. All queue methods synchronize on the single instance.
 */
package com.sydetro.handyphoto.downloadfile;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Список ссылок для скачивания файлов
 * Singeltone паттерн
 */
public class DownloadUrlQueue {
	static public String KServerURL = "https://203.0.113.10/expansion_files/";
	static public String KSdcardPath = "/sdcard/Android/data/com.sydetro.handyphoto/expansion_files";
	static public String KAlternativeServerURL = "https://203.0.113.10/expansion_files/";

	private static DownloadUrlQueue m_download_url_queue = null;
	private Queue<DownloadFileContentInf> m_url_queue = new LinkedList<DownloadFileContentInf>();

	public static DownloadUrlQueue getInstance() {
		if (m_download_url_queue == null)
			m_download_url_queue = new DownloadUrlQueue();
		return m_download_url_queue;
	}

	public synchronized void clear() {
		m_url_queue.clear();
	}

	public synchronized void push(DownloadFileContentInf _download_file_content_inf) {
		// The duplicate check relies on equals of DownloadFileContentInf.
		if (!m_url_queue.contains(_download_file_content_inf)) {
			m_url_queue.add(_download_file_content_inf);
		}
	}

	public synchronized DownloadFileContentInf poll() {
		// Returns null when the queue is empty, per the Queue contract.
		return m_url_queue.poll();
	}

	public synchronized DownloadFileContentInf peek() {
		return m_url_queue.peek();
	}
}
