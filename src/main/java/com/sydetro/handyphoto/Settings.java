/*
 * A static wrapper around one private SharedPreferences file that stores typed app settings under
 * fixed keys. Every setter goes through edit(), which lazily opens one shared Editor and, when
 * statistics are enabled, a map of changed values as strings. Writes pile up in that editor until
 * commit() saves them synchronously, logs the map as a "Settings_Used" event, and resets both.
 * Getters read the stored file through ensureSettings, so they do not see values that are set but
 * not yet committed.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Settings {
    /**
     * Name of the preferences file; changing it makes all previously saved values unreachable.
     */
    public static final String PREFS_NAME = "InAppPrefs";

    public static final String PREF_MAX_RESOLUTION = "MaxResolution";
    public static final String PREF_SEND_STATISTICS = "SendStatistics";
    public static final String PREF_AUTO_HIDE_MENUS = "AutoHideMenus";
    public static final String PREF_SHOW_LOUPE = "ShowLoupe";
    public static final String PREF_ASK_FOR_CHANGES = "AskForUnappliedChanges";
    public static final String PREF_ALLOW_PHOTO_UNCROPPING = "AllowPhotoUncropping";
    public static final String PREF_KEEP_HISTORY = "KeepHistory";
    public static final String PREF_SHOW_FILE_NAME_DIALOG = "ShowFileNameDialog";
    public static final String PREF_SHOW_HELP_RETOUCH_DIALOG = "ShowHelpRetouchDialog";
    public static final String PREF_LAST_SESSION_ID = "LastSessionId";
    public static final String PREF_DISABLE_HINTS = "DisableHints";

    /**
     * Keys for remembered permission denials, private so they are only reachable through the
     * denied-permission accessors at the end.
     */
    private static final String WRITE_EXTERNAL_STORAGE_DENIED = "WriteExternalStorageDenied";
    private static final String CAMERA_USAGE_DENIED = "CameraUsageDenied";

    /**
     * Cached from the first Context passed in; later contexts are ignored.
     */
    private static SharedPreferences mSettings;
    /**
     * Non-null only between the first setter call of a batch and commit(), so several setters
     * share one write.
     */
    private static SharedPreferences.Editor mEditor;
    private static boolean mIsEditing;
    /**
     * Key-to-string map of the values set in the current batch, or null when statistics were off
     * at the time edit() ran.
     */
    private static HashMap<String, String> mFlurryParams;

    private static void ensureSettings(Context context) {
        if (mSettings == null)
            mSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Safe to call repeatedly: it reuses the pending editor, and the map is created on the first
     * edit() that runs while statistics are on.
     */
    public static void edit(Context context) {
        ensureSettings(context);
        if (mEditor == null)
            mEditor = mSettings.edit();
        mIsEditing = true;
        if (FlurryManager.UseFlurry && mFlurryParams == null)
            mFlurryParams = new HashMap<String, String>();
    }

    /**
     * Returns false without writing anything when no batch is pending, for example on a second
     * commit() in a row.
     */
    public static boolean commit() {
        if (mEditor == null || !mIsEditing)
            return false;
        // Cleared before the write, so a failed commit cannot be retried with the same editor.
        mIsEditing = false;
        boolean isCommitted = mEditor.commit();
        // On failure the pending values are only logged, then dropped when the editor is reset
        // below.
        if (!isCommitted)
            SystemOperations.d(String.format("Preferences %s aren't saved.", mEditor.toString()));
        else if (FlurryManager.UseFlurry)
            FlurryManager.logEvent("Settings_Used", mFlurryParams);
        // Resetting both fields makes the next setter start a fresh editor and a fresh map.
        mFlurryParams = null;
        mEditor = null;
        return isCommitted;
    }

    /**
     * Starts or joins the pending batch; the value is never saved unless commit() follows.
     * Example: setMaxResolution(ctx, 2048), setKeepHistory(ctx, true), commit() gives one disk
     * write and the map {MaxResolution=2048, KeepHistory=true}.
     */
    static void setIntPreference(Context context, String name, int value) {
        edit(context);
        mEditor.putInt(name, value);
        if (mFlurryParams != null)
            mFlurryParams.put(name, String.valueOf(value));
    }

    static int getIntPreference(Context context, String name, int defaultValue) {
        ensureSettings(context);
        return mSettings.getInt(name, defaultValue);
    }

    static void setBooleanPreference(Context context, String name, boolean value) {
        edit(context);
        mEditor.putBoolean(name, value);
        if (mFlurryParams != null)
            mFlurryParams.put(name, String.valueOf(value));
        // The statistics flag switches the in-memory switch at once, before commit and even if the
        // commit fails, so it also decides whether this batch's commit logs its event.
        if (name == PREF_SEND_STATISTICS)
            FlurryManager.UseFlurry = value;
    }

    /**
     * Returns defaultValue when the key has never been committed.
     */
    static boolean getBooleanPreference(Context context, String name, boolean defaultValue) {
        ensureSettings(context);
        return mSettings.getBoolean(name, defaultValue);
    }

    public static void setMaxResolution(Context context, int value) {
        setIntPreference(context, PREF_MAX_RESOLUTION, value);
    }

    public static void setSendStatistics(Context context, boolean value) {
        setBooleanPreference(context, PREF_SEND_STATISTICS, value);
    }

    public static void setAutoHideMenus(Context context, boolean value) {
        setBooleanPreference(context, PREF_AUTO_HIDE_MENUS, value);
    }

    public static void setShowLoupe(Context context, boolean value) {
        setBooleanPreference(context, PREF_SHOW_LOUPE, value);
    }

    public static void setAskForChanges(Context context, boolean value) {
        setBooleanPreference(context, PREF_ASK_FOR_CHANGES, value);
    }

    public static void setAllowPhotoUncropping(Context context, boolean value) {
        setBooleanPreference(context, PREF_ALLOW_PHOTO_UNCROPPING, value);
    }

    public static void setKeepHistory(Context context, boolean value) {
        setBooleanPreference(context, PREF_KEEP_HISTORY, value);
    }

    public static void setShowFileNameDialog(Context context, boolean value) {
        setBooleanPreference(context, PREF_SHOW_FILE_NAME_DIALOG, value);
    }

    public static void setShowHelpRetouchDialog(Context context, boolean value) {
        setBooleanPreference(context, PREF_SHOW_HELP_RETOUCH_DIALOG, value);
    }

    public static void setLastSessionId(Context context, int value) {
        setIntPreference(context, PREF_LAST_SESSION_ID, value);
    }

    public static void setDisableHints(Context context, boolean value) {
        setBooleanPreference(context, PREF_DISABLE_HINTS, value);
    }

    public static int getMaxResolution(Context context, int defaultValue) {
        return getIntPreference(context, PREF_MAX_RESOLUTION, defaultValue);
    }

    /**
     * Treats a missing statistics setting as off.
     */
    public static boolean getSendStatistics(Context context) {
        return getBooleanPreference(context, PREF_SEND_STATISTICS, false);
    }

    public static boolean getSendStatistics(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_SEND_STATISTICS, defaultValue);
    }

    public static boolean getAutoHideMenus(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_AUTO_HIDE_MENUS, defaultValue);
    }

    public static boolean getShowLoupe(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_SHOW_LOUPE, defaultValue);
    }

    public static boolean getAskForChanges(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_ASK_FOR_CHANGES, defaultValue);
    }

    public static boolean getAllowPhotoUncropping(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_ALLOW_PHOTO_UNCROPPING, defaultValue);
    }

    public static boolean getKeepHistory(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_KEEP_HISTORY, defaultValue);
    }

    public static boolean getShowFileNameDialog(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_SHOW_FILE_NAME_DIALOG, defaultValue);
    }

    public static boolean getShowHelpRetouchDialog(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_SHOW_HELP_RETOUCH_DIALOG, defaultValue);
    }

    public static int getLastSessionId(Context context, int defaultValue) {
        return getIntPreference(context, PREF_LAST_SESSION_ID, defaultValue);
    }

    public static boolean getDisableHints(Context context, boolean defaultValue) {
        return getBooleanPreference(context, PREF_DISABLE_HINTS, defaultValue);
    }

    /**
     * The permission-denial flags follow the same batching and must also be committed.
     */
    public static void setDeniedWriteToExternalStorage(Context context, boolean value) {
        setBooleanPreference(context, WRITE_EXTERNAL_STORAGE_DENIED, value);
    }

    public static boolean getDeniedWriteToExternalStorage(Context context, boolean defaultValue) {
        return getBooleanPreference(context, WRITE_EXTERNAL_STORAGE_DENIED, defaultValue);
    }

    public static void setDeniedCameraUsage(Context context, boolean value) {
        setBooleanPreference(context, CAMERA_USAGE_DENIED, value);
    }

    public static boolean getDeniedCameraUsage(Context context, boolean defaultValue) {
        return getBooleanPreference(context, CAMERA_USAGE_DENIED, defaultValue);
    }
}
