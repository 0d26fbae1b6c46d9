package com.sydetro.handyphoto.downloadfile;

import android.content.Context;

import com.sydetro.handyphoto.R;

/**
 * Коды статусов закачувальщика файлов
 */
public class DownloadStatusConst {
	/** подключение к серверу */
	public static final int KStatusConnecting = 0;
	/** загружаются */
	public static final int KStatusDownload = 1;
	/** загрузка не удалась */
	public static final int KStatusFailed = 2;
	/** загрузка закончена */
	public static final int KStatusCompleted = 3;
	/** карта паммяти не доступна */
	public static final int KStatusSDCardUnavailable = 4;
	/** недостаточно места на карте паммяти */
	public static final int KStatusLowDiskSpace = 5;
	/** скачать отменено */
	public static final int KStatusCancelByRequest = 6;
	/** скачивание приостановлено */
	public static final int KStatusPausedbyRequest = 7;
	/** ошибка связанная при чтение данных из сети */
	public static final int KStatusFailedHTTPRead = 8;
	/** ошибка связанная при записи данных из сети на диск */
	public static final int KStatusFailedWriteDataToFile = 9;
	/** нет подключения к сети */
	public static final int KStatusNoNetworkConnection = 10;
	/** подключение к серверу не смогло быть установлено */
	public static final int KStatusConnectionRefused = 11;
	/** ошибка HTTP запроса */
	public static final int KStatusFailedHTTPRequest = 12;
	
	/**
	 * Получить текстовое описание статуса загрузки
	 * @param _status статус загрузки
	 * @param _context контекст
	 * @return текстового описания статуса загрузки
	 */
	public static String getStatusString(int _status, Context _context) {
		switch (_status) {
			case KStatusConnecting: return _context.getString(R.string.ios_connecting_to_the_server_len24);
			case KStatusDownload: return _context.getString(R.string.ios_downloading_resources_len21);
			case KStatusFailed:	return _context.getString(R.string.ios_download_failed_len15);
			case KStatusCompleted: return _context.getString(R.string.ios_download_complete_len17);
			case KStatusSDCardUnavailable: return _context.getString(R.string.ios_download_paused_len15);
			case KStatusLowDiskSpace: return _context.getString(R.string.ios_download_failed_len15);
			case KStatusCancelByRequest: return _context.getString(R.string.ios_download_canceled_len17);
			case KStatusPausedbyRequest: return _context.getString(R.string.ios_download_paused_len15);
			case KStatusFailedHTTPRead: return _context.getString(R.string.ios_download_failed_len15);
			case KStatusFailedWriteDataToFile: return _context.getString(R.string.ios_download_failed_len15);
			case KStatusNoNetworkConnection: return _context.getString(R.string.ios_download_paused_len15);
			case KStatusConnectionRefused: return _context.getString(R.string.ios_download_failed_len15);
			case KStatusFailedHTTPRequest: return _context.getString(R.string.ios_download_failed_len15);
			default: return _context.getString(R.string.ios_download_failed_len15);
		}
	}
}
