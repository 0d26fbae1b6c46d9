/*
 * Runs one file download on its own thread into a temporary ".tmp" file and renames that file to
 * the destination name once the transfer finishes. Each attempt goes through executeDownload. A
 * failed attempt throws RetryDownload with a status code, and a user pause or cancel throws
 * InterruptDownload. run() decides from these whether to retry, switch to the alternative URL,
 * wait for a resume, or stop. Partial data already on disk is resumed with an HTTP Range request.
 * Progress and status go to the delegate as DownloadFileInfo objects. The context, the
 * DownloadState and the delegate must be set before start().
 */
package com.sydetro.handyphoto.downloadfile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.sydetro.handyphoto.SystemOperations;
import com.sydetro.handyphoto.downloadfile.DownloadState.State;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Поток для скачивания файла
 */
public class HTTPDownloaderThread extends Thread {

	/**
	 * Checked throwable that carries a DownloadStatusConst code; run() picks the retry policy from
	 * that code.
	 */
	private class RetryDownload extends Throwable {
		public RetryDownload(int _status) {
			status = _status;
		}

		private static final long serialVersionUID = 1369989659893295898L;
		public int status;
	}

	/**
	 * Carries the pause or cancel state that stopped the transfer.
	 */
	private class InterruptDownload extends Throwable {
		public InterruptDownload(DownloadState.State _state, String _message) {
			state = _state;
			message = _message;
		}
		
		private static final long serialVersionUID = 1369989659893295525L;
		public DownloadState.State state;
		public String message;
	}
	
	/**
	 * Counters for a single attempt; executeDownload creates a fresh instance each time.
	 */
	private class InternalState {
		/** полный размер файла для скачивания */
		public long total_bytes;
		/** кол-во скаченнных данных */
		public long current_bytes;
		/** размер последнего блока который был скачен */
		public long block_length;
		/** время скачивания последнего блока */
		public long current_time;
	}
	
	/**
	 * 4 * 1024 * 1024 bytes, allocated on each readData call.
	 */
	private final int KBufferSize = 4194304;
	
    /** обрабатывать данные не чаще чем через указанный промежуток времени */
	public static final int KMinProgressTime = 1000;

	/**
	 * Becomes false after the first server-side failure and never resets, so every later attempt
	 * uses the alternative URL.
	 */
	private boolean m_is_main_server = true;
	
	private Context m_context;
	private DownloadState m_state;
	
	private DownloadFileInfDelegate m_inf_delegate;
	
	public Context getContext() {
		return m_context;
	}

	public void setContext(Context m_context) {
		this.m_context = m_context;
	}
	
	public void setInfDelegate(DownloadFileInfDelegate _inf_delegate) {
		this.m_inf_delegate = _inf_delegate;
	}
	
	public HTTPDownloaderThread() {
		super();	
	}
	
	public void setDownloadState(DownloadState _state) {
		m_state = _state;
	}

	public DownloadState getDownloadState() {
		return m_state;
	}

	@Override
	public void run() {
		try {
			boolean is_download_complete = false;
			while (!is_download_complete) {
				// задаем авторизацию для доступа к файлу, расположеному на сервере
				Authenticator.setDefault(new DownloadFileAuthenticator());
				try {
					executeDownload(m_state, m_is_main_server);
					is_download_complete = true;
				} 
				catch (RetryDownload e) {
					// The failure status is reported before the retry decision, so the delegate
					// sees it even when the thread then ends.
					onChangeStatus(e.status);
					// в случае если файл не найден, переходим на запасной сервер с файлом
					if (e.status == DownloadStatusConst.KStatusFailedHTTPRead
							|| e.status == DownloadStatusConst.KStatusFailedHTTPRequest
							|| e.status == DownloadStatusConst.KStatusConnectionRefused) {
						if (m_is_main_server) {
							m_is_main_server = false;
						} else {
							// A second such failure, already on the alternative URL, ends the
							// thread with that failure status as the last report.
							return;
						}
					}
					else if (e.status == DownloadStatusConst.KStatusNoNetworkConnection) {
						// ждем пока пользователь включить интернет, чтобы продолжить скачивание 
					} else {
						// Disk, SD card and write failures end the thread without a retry.
						return;
					}
		
					// приостанавливаем скачивание чтобы вывести informator в состояние ожидания
					synchronized (this) {
						try {
							// A 100 ms pause between attempts; with no network the loop repeats
							// this way, and each new attempt re-checks connectivity.
							wait(100);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}					
				}
				catch (InterruptDownload e) {
					// A cancel is rethrown to the outer handler; only a pause is handled here.
					if (e.state != DownloadState.State.KPauseDownload) {
						throw e;
					}
					
					onChangeStatus(DownloadStatusConst.KStatusPausedbyRequest);
					// приостанавливаем загрузку (проверка каждые 0.4сек. на возобновление загрузки)
					while (m_state.getState() != DownloadState.State.KCancelDownload) {
						if (m_state.getState() == DownloadState.State.KResumeDownload)
							break;
						
						synchronized (this) {
							try {
								wait(400);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					
					if (m_state.getState() == DownloadState.State.KCancelDownload) {
						throw new InterruptDownload(DownloadState.State.KCancelDownload, "interrupt by cancel");
					}
				}
			}
			
			try {
				// Reached only after executeDownload has returned normally.
				finalizeResFile(m_state);
			}
			catch (FileNotFoundException e) {
				onChangeStatus(DownloadStatusConst.KStatusFailed);
				return;
			}
			onChangeStatus(DownloadStatusConst.KStatusCompleted);
		}
		catch (InterruptDownload e) {
			// A pause never reaches this handler, so only a cancel reports a status here.
			if (e.state == DownloadState.State.KCancelDownload) {
				onChangeStatus(DownloadStatusConst.KStatusCancelByRequest);
			}
		}
		finally {
			try {
				// Runs on every exit path, including the early returns, so the temp file stream is
				// closed.
				if (m_state.getFileOutputStream() != null) m_state.getFileOutputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void finalizeResFile(DownloadState _state) throws FileNotFoundException {
		File tmp_file = new File(_state.getFileName());
		
		if (_state.getFileOutputStream() != null) {
			try {
				_state.getFileOutputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared so the finally block in run() does not close the stream a second time.
			_state.setFileOutputStream(null);
		}
		
		if (!tmp_file.exists()) {
			throw new FileNotFoundException();
		}
		else {
			File tar_file = new File(_state.getDestFileName());
			tmp_file.renameTo(tar_file);
		}
	}
	
	/**
	 * The steps run in order: check pause or cancel, check the network, open the temp file and
	 * learn the resume offset, query the full length, then request the remaining range.
	 */
	private void executeDownload(DownloadState _state, boolean _is_main_server) throws InterruptDownload, RetryDownload {
		checkState(_state);
		
		checkNetworkConnectivity();
		
		InternalState internal_state = new InternalState();
		setupResultFile(_state, internal_state);
		
		BufferedInputStream input_stream;
		HttpURLConnection conn;
		try {
			URL url = null;
			if (_is_main_server) {
				url = _state.getUrl();
			}
			else {
				url = _state.getAlternativeUrl();
			}
			
			HttpURLConnection conn_get = (HttpURLConnection) url.openConnection();
			checkHttpResponseCode(conn_get, _state);
			// The first request has no Range header, so this is the whole file length, or -1 when
			// the server sends none.
			internal_state.total_bytes = conn_get.getContentLength();
			conn_get.disconnect();

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Requests only the bytes still missing; for example, 1500 bytes on disk gives
			// "bytes=1500-".
			conn.setRequestProperty("Range", "bytes=" + internal_state.current_bytes + "-");
			
			InputStream is = conn.getInputStream();
			// a server that ignores the range answers with the whole file: the partial data is dropped
			if (internal_state.current_bytes > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				_state.getFileOutputStream().getChannel().truncate(0);
				internal_state.current_bytes = 0;
			}
			input_stream = new BufferedInputStream(is);
		}
		catch (IOException e) {
			// Checked again so that a lost network reports NoNetworkConnection rather than
			// ConnectionRefused.
			checkNetworkConnectivity();
			throw new RetryDownload(DownloadStatusConst.KStatusConnectionRefused);
		}

		checkNetworkConnectivity();
		
		onChangeStatus(DownloadStatusConst.KStatusConnecting);
		
		// current_time starts at 0, so this first call always passes the 1000 ms throttle and
		// reports the starting offset.
		setProgress(_state, internal_state);
		try {
			readData(conn, _state, internal_state, input_stream);
		} finally {
			// The connection is released however readData exits, including on pause or cancel.
			conn.disconnect();
		}
	}
	
	private void checkHttpResponseCode(HttpURLConnection _conn, DownloadState _state) throws RetryDownload {
		try {
			int response_code = _conn.getResponseCode();
			// Only 200 and 206 pass; any other code maps to FailedHTTPRead, which triggers the
			// switch to the alternative server.
			if (response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_PARTIAL) {
				return;
			}
			else {
				SystemOperations.d("HTTP status : " + response_code + ", url :"  + _state.getUrl().toString());
				throw new RetryDownload(DownloadStatusConst.KStatusFailedHTTPRead); 
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RetryDownload(DownloadStatusConst.KStatusConnectionRefused); 
		}
	}
	
	private void checkNetworkConnectivity() throws RetryDownload {
		ConnectivityManager connec = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connec.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		if (ni == null || !ni.isConnectedOrConnecting()) {
			throw new RetryDownload(DownloadStatusConst.KStatusNoNetworkConnection);
		}
	}
	
	/**
	 * Only decides which status a failed write reports; it never lets the write proceed.
	 */
	private void checkSdcardAvailableDiskSpace(int _required_space_in_bytes) throws RetryDownload {
		Boolean is_sdcard_available = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!is_sdcard_available) {
			throw new RetryDownload(DownloadStatusConst.KStatusSDCardUnavailable);
		}

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		// The long cast keeps the product of block size and block count from overflowing int.
		long bytesAvailable = (long) stat.getBlockSize() * stat.getBlockCount();

		if (bytesAvailable < _required_space_in_bytes) {
			throw new RetryDownload(DownloadStatusConst.KStatusLowDiskSpace);
		}

		return;
	}
	
	private void readData(HttpURLConnection _conn, DownloadState _state, InternalState _internal_state, InputStream _input_stream)
			throws InterruptDownload, RetryDownload {
		byte data[] = new byte[KBufferSize];
		int cnt = 0;
		while (true) {
			try {
				cnt = _input_stream.read(data, 0, KBufferSize);
			}
			catch (IOException e) {
				checkNetworkConnectivity();
				throw new RetryDownload(DownloadStatusConst.KStatusFailedHTTPRead);
			}
			
			// read returns -1 at end of stream; the download then counts as finished and run()
			// finalizes the file.
			if (cnt <= 0) {
				return;
			}
			
			try {
				_state.getFileOutputStream().write(data, 0, cnt);
			}
			catch (IOException e) {
				checkSdcardAvailableDiskSpace(cnt);
				throw new RetryDownload(DownloadStatusConst.KStatusFailedWriteDataToFile);
			}
			
			// The counters advance only after a successful write, so current_bytes matches the
			// data on disk.
			_internal_state.current_bytes += cnt;
			_internal_state.block_length = cnt;
			
			setProgress(_state, _internal_state);
			// A pause or cancel takes effect at the next block boundary, up to 4 MiB later.
			checkState(_state);
		}
	}
	
	private void setProgress(DownloadState _state, InternalState _internal_state) {
		long cur_time = System.currentTimeMillis();
		// Reports at most once per second, except when the last byte arrives; with a last report
		// at 5000 ms, a call at 5600 ms is skipped unless the file is complete.
		if (cur_time - _internal_state.current_time > KMinProgressTime
				|| _internal_state.current_bytes == _internal_state.total_bytes) {
			DownloadFileInfo progress_info = new DownloadFileInfo();
			progress_info.file_size = _internal_state.total_bytes;
			progress_info.current_size = _internal_state.current_bytes;
			progress_info.last_block_size =  _internal_state.block_length;
			// Integer division gives whole seconds, so 1800 ms becomes 1.
			progress_info.time_for_loading_last_block = (cur_time - _internal_state.current_time) / 1000;
			progress_info.state = DownloadStatusConst.KStatusDownload;
			progress_info.file_alias = _state.getFileAlias();
			
			// The timestamp moves only when a report is sent, so the interval is measured from the
			// last report.
			_internal_state.current_time = cur_time;
			
			if (m_inf_delegate != null) {
				m_inf_delegate.onChangeStatus(progress_info);
			}
		}
	}
	
	private void onChangeStatus(int _status) {
		// Only the state is set; size and progress fields keep their defaults.
		DownloadFileInfo progress_info = new DownloadFileInfo();
		progress_info.state = _status;
		if (m_inf_delegate != null) {
			m_inf_delegate.onChangeStatus(progress_info);
		}
	}
	
	private void checkState(DownloadState _state) throws InterruptDownload {
		// A resume or null state passes through without an exception.
		DownloadState.State state = _state.getState();
		if (state == DownloadState.State.KPauseDownload) {
			throw new InterruptDownload(state, "interrupt by pause");
		}
		else if (state == DownloadState.State.KCancelDownload) {
			throw new InterruptDownload(state, "interrupt by cancel");
		}		
	}
	
	/**
	 * Opens the temp file in append mode and sets current_bytes to its existing length, which
	 * becomes the Range offset. Nothing is opened when the file name is null or empty.
	 */
	private void setupResultFile(DownloadState _state, InternalState _internal_state) throws RetryDownload {
		if (_state.getFileName() != null && !_state.getFileName().isEmpty()) {
			File tmp_file_path = new File(_state.getFileName());

			if (!tmp_file_path.exists()) {
				File parent = tmp_file_path.getParentFile();
				if (!parent.exists() && !parent.mkdirs()) {
					throw new IllegalStateException("Couldn't create dir: " + parent);
				}
				try {
					// A failed create is only logged; the FileOutputStream below creates the file
					// or fails with a retryable status.
					tmp_file_path.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			try {
				// Closes the stream left open by an earlier attempt before reopening.
				if (_state.getFileOutputStream() != null) _state.getFileOutputStream().close();
				_state.setFileOutputStream(new FileOutputStream(tmp_file_path, true));
			} catch (IOException e) {
				e.printStackTrace();
				throw new RetryDownload(DownloadStatusConst.KStatusFailedWriteDataToFile);
			}
			_internal_state.current_bytes = tmp_file_path.length();
		}
	}
	
	/**
	 * Пауза для скачивания
	 */
	public void pauseDownload() {
		// Only changes the shared state; the download thread acts on it at its next checkState
		// call or poll tick.
		m_state.setState(DownloadState.State.KPauseDownload);
	}
	
	/**
	 * Отменить скачивание
	 */
	public void cancelDownload() {
		m_state.setState(DownloadState.State.KCancelDownload);
	}
	
	/**
	 * Возобновить скачивание
	 */
	public void resumeDownload() {
		m_state.setState(DownloadState.State.KResumeDownload);
	}
}
