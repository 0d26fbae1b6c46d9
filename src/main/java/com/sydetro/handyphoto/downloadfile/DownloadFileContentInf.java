package com.sydetro.handyphoto.downloadfile;

import java.net.URL;

/**
 * One file to download: where from, where to and under which alias. Equal by content, so the
 * queue holds a file once.
 */
public class DownloadFileContentInf {
	private final URL m_url;
	private final URL m_alternative_url;
	private final String m_path;
	private final String m_file_alias;

	public DownloadFileContentInf(URL url, URL alternative_url, String path, String file_alias) {
		m_url = url;
		m_alternative_url = alternative_url;
		m_path = path;
		m_file_alias = file_alias;
	}

	public URL getUrl() {
		return m_url;
	}

	public URL getAlternativeUrl() {
		return m_alternative_url;
	}

	public String getPath() {
		return m_path;
	}

	public String getFileAlias() {
		return m_file_alias;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DownloadFileContentInf && key().equals(((DownloadFileContentInf) o).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}

	// URL.equals and URL.hashCode look host names up, so the URLs are compared as text.
	private String key() {
		return m_url + "\n" + m_alternative_url + "\n" + m_path + "\n" + m_file_alias;
	}
}
