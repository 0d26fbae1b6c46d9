/*
 * Manages per-session folders under the sessions folder in the app cache. It builds their paths,
 * lists session ids parsed from folder names, records the active session in Settings, and deletes
 * sessions or leftover cache entries. Every path comes from getSessionsDirectory, which creates
 * the sessions folder on demand.
 */
package com.sydetro.handyphoto;

import android.content.Context;

import com.sydetro.handyphoto.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UndoDataManager {

    public static String SESSIONS_DIR = "sessions";
    public static String SESSION_DIR = "session";

    /**
     * Returns null only when the folder did not exist and mkdirs failed; a path that exists as a
     * plain file is still returned.
     */
    public static String getSessionsDirectory(Context a_context) {
	String dir_path = SystemOperations.getCacheDirectoryPath(a_context) + "/" + SESSIONS_DIR;
	File dir = new File(dir_path);
	boolean exist = dir.exists();

	if (!(exist && dir.isDirectory()) && !dir.mkdirs() && !exist) {
	    SystemOperations.d("Cannot create sessions directory. ( " + dir_path + " )");
	    return null;
	}
	SystemOperations.d("getSessionsDirectory " + dir_path);
	return dir_path;
    }

    public static String getSessionDirectory(Context a_context, int a_id) {
	// For id 3 this gives "<sessions dir>/session3"; if the sessions folder could not be made, the
	// prefix becomes "null".
	return String.format("%s/%s", getSessionsDirectory(a_context), SESSION_DIR + a_id);
    }

    public static int[] getAvailableSessionsIds(Context a_context) {
	File file = new File(getSessionsDirectory(a_context));
	File[] files = file.listFiles();
	if (files == null) {
	    return new int[0];
	}

	List<Integer> ids = new ArrayList<Integer>();

	for (int i = 0; i < files.length; i++) {
	    if (files[i].exists() && files[i].isDirectory()) {

		String dir_name = files[i].getName();
		int index = dir_name.indexOf(SESSION_DIR);
		if (index > -1) {
		    // Parses the text after the first "session" in the folder name, so "session12" gives
		    // 12; a non-numeric tail throws NumberFormatException.
		    int id = Integer.valueOf(dir_name.substring(index + SESSION_DIR.length()));
		    ids.add(id);
		}
	    }
	}

	int[] result = new int[ids.size()];
	int index = 0;
	for (Integer id : ids) {
	    result[index] = id.intValue();
	    index++;
	}
	return result;
    }

    /**
     * Creates the session folder if needed, then saves the id as the last session and commits. The
     * id is stored and the path returned even when creation fails, and a failure is logged only
     * when the path already exists as a non-folder.
     */
    public static String setActiveSession(Context a_context, int a_id) {
	String path = getSessionDirectory(a_context, a_id);

	File dir = new File(path);
	boolean exist = dir.exists();
	if (!(exist && dir.isDirectory()) && !dir.mkdirs() && exist) {
	    SystemOperations.d("Cannot create session directory (" + path + ")");
	}

	Settings.setLastSessionId(a_context, a_id);
	Settings.commit();
	return path;
    }

    public static int getLastActiveSession(Context a_context) {
	return Settings.getLastSessionId(a_context, -1);
    }

    public static String TEMP_FILE_NAME = "undodata";

    /**
     * Returns at once when the sessions folder exists. Otherwise it deletes every cache entry
     * whose full path contains "undodata", logging any entry it cannot delete.
     */
    static public void removeOldDataFiles(Context context) {
	int length = 0;

	File sessions = new File(getSessionsDirectory(context));
	if (sessions.exists()) {
	    return;
	}

	File cache_dir = SystemOperations.getCacheDirectory(context);
	File[] files = cache_dir.listFiles();
	length = files.length;
	for (int i = 0; i < length; i++) {
	    StringBuilder path_sb = new StringBuilder();
	    path_sb.append(cache_dir.getAbsolutePath()).append("/").append(files[i].getName());
	    String name = path_sb.toString();

	    if (name.indexOf(TEMP_FILE_NAME) > -1) {
		File path = new File(name);
		if (!FileUtil.deleteDirectory(path)) {
		    SystemOperations.d("Failed to remove old data file in removeOldDataFiles (" + name + ")");
		}
	    }
	}
    }

    /**
     * Returns true when there is no such folder to delete; otherwise it returns the result of the
     * recursive delete.
     */
    static public boolean removeSessionDirectory(Context a_context, int a_id) {
	String path = getSessionDirectory(a_context, a_id);

	File file = new File(path);
	if (file.exists() && file.isDirectory()) {
	    return FileUtil.deleteDirectory(file);
	}
	return true;
    }

    /**
     * Ignores its argument and always returns true.
     */
    static public boolean removeSessionDirIfNeeded(String session_dir) {
	return true;
    }

    static public void removeEmptySessions(Context context) {
	File sessions_dir = new File(getSessionsDirectory(context));
	File[] files = sessions_dir.listFiles();
	int length = files.length;
	for (int i = 0; i < length; i++) {
	    File session = files[i];
	    if (session.isDirectory() && session.getAbsolutePath().indexOf(SESSION_DIR) > -1) {
		File[] session_content = session.listFiles();
		// A session folder with two entries or fewer counts as empty and is deleted recursively.
		if (session_content.length <= 2) { // at most 2 entries - assume
						   // it was an 'empty' session
		    if (!FileUtil.deleteDirectory(session)) {
			SystemOperations.d("Error while cleaning empty session directories.");
		    }
		}
	    }
	}
    }

    /**
     * Runs the library save on a new thread and returns at once, with no signal when the save
     * finishes.
     */
    public static void saveUndoDataInBackground() {
	new Thread() {

	    @Override
	    public void run() {
		HandyPhotoLib.saveUndoDataInBackground();
	    }
	}.start();
    }

}
