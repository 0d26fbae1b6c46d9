package com.sydetro.handyphoto.downloadfile;

import java.io.FileOutputStream;
import java.net.URL;

/**
 * Состояние загрузки
 */
public class DownloadState {

	public enum State {
		KPauseDownload, KCancelDownload, KResumeDownload
	}

	/** состояние загрузки */
	private State state;
	/** имя файла который сохраняется в процессе загрузки */
	private String file_name;
	/** дискриптор файла для записи на диск */
	public FileOutputStream file_output_stream;
	/** URL адрес реурса для скачивания */
	private URL url;
	/** альтернативный URL адрес реурса для скачивания */
	private URL alternative_url;
	/** имя которое необходимо дать файлу после скачивания */
	private String dest_file_name;
	/** id файла  */
	private String file_alias;
	
	
	public FileOutputStream getFileOutputStream() {
		return file_output_stream;
	}
	
	public void setFileOutputStream(FileOutputStream value) {
		this.file_output_stream = value;
	}

	public void setFileAlias(String file_alias) {
		this.file_alias = file_alias;
	}
	
	public String getFileAlias() {
		return file_alias;
	}
	
	public String getFileName() {
		return file_name;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getDestFileName() {
		return dest_file_name;
	}

	public void setDestFileName(String dest_file_name) {
		this.file_name = dest_file_name + ".tmp";
		this.dest_file_name = dest_file_name;
	}

	public URL getAlternativeUrl() {
		return alternative_url;
	}

	public void setAlternativeUrl(URL alternative_url) {
		this.alternative_url = alternative_url;
	}
}
