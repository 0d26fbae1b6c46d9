/*
 * Central static helper for the app: it gates log output on the compile-time VERSION_TYPE
 * constant, builds storage folder paths under the external storage root and creates them on
 * demand, reads raw resources, and resolves image URIs into file paths and rotation angles.
 * Logging calls from the other methods go through ShowLog/d/e, which can also forward to a logger
 * installed with setFirebaseLogger. The only shared mutable state is the static logger, the cached
 * storage path (reset by isAppInInternalStorage) and the writer closed by CloseWriteFile. Image
 * lookups run MediaStore queries and fall back to EXIF data or string matching when a query yields
 * nothing.
 */
package com.sydetro.handyphoto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.sydetro.handyphoto.utils.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The helpers are all static; MyMotionEvent, however, is an inner (non-static) class, so
 * constructing one requires an enclosing SystemOperations instance.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemOperations
{
    /**
     * Build flavours compared against VERSION_TYPE by areLogsEnabled, sendingLogsEnabled,
     * isReleaseVersion and isTestVersion.
     */
    private static final int VERSION_TYPE_RELEASE = 1;
   
    private static final int VERSION_TYPE_SHOW_LOGS = 2; // shows dev messages
    private static final int VERSION_TYPE_SEND_LOGS = 3; // shows dev messages and sends them through HandyPhotoLib
    private static final int VERSION_TYPE_TEST      = 4;
    
    /**
     * With RELEASE selected, d and ShowLog print nothing and send nothing, while e still logs and
     * reports; changing this constant is the only switch between flavours.
     */
    private static final int VERSION_TYPE = VERSION_TYPE_RELEASE;
    
    /**
     * Folder under the storage root that holds saved images and the share temp folder; it also
     * serves as the default log tag.
     */
    public static final String KHandyPhotoFolder = "TuGongfang";
    public static final String KHandyPhotoTempFolder = ".temp";
    public static final String KHandyPhotoTempCacheFolder = ".cache";
    public static final String KHandyPhotoTempShareFolder = ".share";
    
    /**
     * Plain holder for touch data; the four-argument constructor leaves pointer_count at 0.
     */
    public class MyMotionEvent {
        public int id;
        public int action;
        public int x;
        public int y;
        public int pointer_count;

        public MyMotionEvent(int i,int a,int _x, int _y)
        {
            id = i;
            action = a;
            x = _x;
            y = _y;
        }

        public MyMotionEvent(int i,int a,int _x, int _y, int count)
        {
            id = i;
            action = a;
            x = _x;
            y = _y;
            pointer_count = count;
        }
    }
    
    /**
     * CloseWriteFile flushes and closes this writer, so it must have been assigned before that
     * call.
     */
    static FileWriter writer;
    private static String Tag = KHandyPhotoFolder;
    private static boolean m_is_app_in_internal_storage;
    /**
     * Null means getStorageDirPath falls back to the external storage root.
     */
    private static String  m_storage_path;
    /**
     * Stays null until setFirebaseLogger is called; e and ShowLog skip forwarding while it is
     * null.
     */
    private static IFirebaseLogger KFBLogger;
    
    /**
     * Only builds the File object for handyphoto.log at the external storage root; nothing is
     * created or opened.
     */
    public static File getLogFile() {
    	String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
    	return new File(extStorageDirectory, "handyphoto.log");
    }
    
    public static void d(String text) {
        ShowLog(Tag, text);
    }
    
    /**
     * Unlike d, this always writes an error-level log whatever VERSION_TYPE is, and also reports
     * the text when a logger is installed.
     */
    public static void e(String error) {
        Log.e(Tag, error);
        
        if (KFBLogger != null) {
            KFBLogger.report(error);
        }
    }
    
    /**
     * Two independent gates: SHOW_LOGS, TEST and SEND_LOGS write a warning-level log and forward
     * "Tag text" to the logger, and SEND_LOGS additionally passes "Tag:text" to HandyPhotoLib.
     */
    public static void ShowLog(String Tag,String text)
    {
        final boolean kSendFirebaseLogs = sendingLogsEnabled();
        
        if (areLogsEnabled()) {
            Log.w(Tag,text);
            
            if (KFBLogger != null) {
                KFBLogger.log(Tag+" "+text);
            }
        }
        
        if (kSendFirebaseLogs) {
            HandyPhotoLib.logI(Tag+":"+text);
        }
    }

    /**
     * An IOException is logged through e and swallowed, so callers cannot tell whether the close
     * succeeded.
     */
    public static void CloseWriteFile()
    {
    	try {
    	    writer.flush();
			writer.close();
		} catch (IOException e) {
			e("CloseWriteFile "+e);
			e.printStackTrace();
		}
    }
    
    /**
     * A clear FLAG_EXTERNAL_STORAGE bit means the app is installed on internal storage. As a side
     * effect the cached path is nulled and recomputed, which sets it to the external storage root.
     */
    public static boolean isAppInInternalStorage(Context context) {
        m_is_app_in_internal_storage = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0;
        
        m_storage_path = null;
        m_storage_path = getStorageDirPath();
        
        return m_is_app_in_internal_storage;
    }
    
    /**
     * Returns the cached path if one is set, otherwise the external storage root, without checking
     * that it is mounted.
     */
    public static String getStorageDirPath() { // path w/o trailing slash
        String path = m_storage_path;
        
        if (path == null)
            path = Environment.getExternalStorageDirectory().toString();
        
        return path;
    }
    
    /**
     * Yields <root>/handyphoto/.temp/.cache; unlike the save and share folders it uses the literal
     * "handyphoto" instead of KHandyPhotoFolder, and the context is not used.
     */
    public static String getCacheDirectoryPath(Context context) {
        return getStorageDirPath() + File.separator + "handyphoto" + File.separator + KHandyPhotoTempFolder + File.separator + KHandyPhotoTempCacheFolder;
    }
    
    /**
     * The result of mkdirs is ignored, so the returned File may name a directory that does not
     * exist.
     */
    public static File getCacheDirectory( Context context ){
        File result = null;
        String root_directory = getCacheDirectoryPath(context);
        
        result = new File(root_directory);
        if ( !result.exists() ){
            result.mkdirs();
        }
        
        return result;
    }
    
    /**
     * Deletes only the direct children; a non-empty subdirectory fails to delete and is just
     * logged, and the loop continues.
     */
    public static void DeleteCacheFiles(Context context) {
        File cache_dir = getCacheDirectory(context);
        
        if (cache_dir != null) {
            File[] files = cache_dir.listFiles();
            
            // listFiles() returns null when the directory could not be created or read
            if (files == null) {
                return;
            }
            
            for (int i = 0; i < files.length; i++) {
                boolean deleted = files[i].delete();
                    
                if (!deleted) {
                    SystemOperations.ShowLog("handyphoto", "File wasn't deleted : " + files[i].getPath());
                }
            }
        }
    }
    
    /**
     * Yields <root>/TuGongfang/.temp/.share and creates it when missing; the path string is
     * returned even if mkdirs fails.
     */
    public static String getShareFolderPath() {
        String path = getStorageDirPath() + File.separator + KHandyPhotoFolder + File.separator + KHandyPhotoTempFolder + File.separator + KHandyPhotoTempShareFolder;
        
        File share_folder = new File(path);
        if (!share_folder.exists()) {
            share_folder.mkdirs();
        }
        
        return path;
    }
    
    /**
     * Yields <root>/TuGongfang, which is created on demand like the share folder.
     */
    public static String getSaveFolderPath() {
        String path = getStorageDirPath() + File.separator + KHandyPhotoFolder;
        
        File save_folder = new File(path);
        if (!save_folder.exists()) {
            save_folder.mkdirs();
        }
        
        return path;
    }
    
    /**
     * A null name becomes "image.jpg"; FileUtil.getUniqueFilePath picks a name inside the save
     * folder, which is created first by getSaveFolderPath.
     */
    public static String getUniqueFileSavePath( String file_name ) {
        if (file_name == null) {
            file_name = "image.jpg";
        }
        
        return FileUtil.getUniqueFilePath(getSaveFolderPath(), file_name);
    }
    
    /**
     * Reads the raw resource line by line and appends "\n" after each line, so "\r\n" endings
     * become "\n" and the result always ends with a newline unless it is empty. On IOException the
     * text read so far is returned.
     */
    public static String GetStringForResource(int resource,Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(resource);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        
        String aBuffer = "";
        try {
            while((aBuffer = bufferedReader.readLine()) != null)
            {
                builder.append(aBuffer).append("\n");
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString().substring(0);
    }
    
    /**
     * Copies the resource in 1024-byte chunks until read returns -1; after an IOException it
     * returns the bytes gathered so far rather than failing.
     */
    public static byte[] GetByteArrayForResource(int resource,Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(resource);
        ByteArrayOutputStream byte_buffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytes_read;
        
        try {
            while((bytes_read = inputStream.read(buffer, 0, buffer.length)) >= 0)
            {
            	byte_buffer.write(buffer, 0, bytes_read);
            }
            inputStream.close();
        } catch (IOException e) {
        	e("GetByteArrayForResource "+e);
            e.printStackTrace();
        }
        
        return byte_buffer.toByteArray();
    }
    
    public static String getExtension(String fileName) {
        return getExtension(fileName, false);
    }
    
    /**
     * Splits at the last dot, so "photo.tar.gz" gives "gz", or ".gz" with with_dot; a name without
     * a dot gives "" and null gives null.
     */
    public static String getExtension(String fileName,boolean with_dot) {
        if (fileName == null) {
            return null;
        }
        int extensionPos = fileName.lastIndexOf(".");
        if (extensionPos == -1) {
            return "";
        }
        if (with_dot) {
            return fileName.substring(extensionPos);
        }
        return fileName.substring(extensionPos + 1);
    }
    
    /**
     * Cuts at the last dot, so "photo.tar.gz" becomes "photo.tar"; a name without a dot comes back
     * unchanged.
     */
    public static String stripExtension(String str) {
        if (str == null) {
            return null;
        }
        int pos = str.lastIndexOf(".");
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }
    
    public static boolean IsHtc() {
        String brand = Build.BRAND; 
        if(brand.contains("htc"))  { 
            
        } 
        else { 
    
        }
        return false;
    }
    
    /**
     * Returns rotation in degrees, with 0 meaning unknown. URIs containing "androzip" return 0 at
     * once. file: URIs are looked up in MediaStore by path and content: URIs by direct query. When
     * neither yields a value, the EXIF tag of the URI path is mapped by GetOrientFromExifAttr.
     */
    public static int getImageRotationFromUri(Uri selected_image,Activity activity) {
        int rotation = 0;
        
        if (selected_image.toString().contains("androzip")) {
            return 0;
        }
        
        String orient = null;
        try {
            if (selected_image.getScheme().equalsIgnoreCase("file")) {
                orient = SystemOperations.GetImageOrientationPath(selected_image.getPath(),activity);
            } else if (selected_image.getScheme().equalsIgnoreCase("content")) {
                orient = SystemOperations.getImageOrientation(selected_image,activity);
            }
        } catch(IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        
        if (orient == null) {
            String orient_attr = null;
            try {
                // An unreadable file raises IOException, which leaves orient null and the result
                // 0.
                ExifInterface exif_interface = new ExifInterface(selected_image.getPath());
                orient_attr = exif_interface.getAttribute(ExifInterface.TAG_ORIENTATION);
                SystemOperations.ShowLog("handyphoto","exif attr = "+orient_attr);
                orient = GetOrientFromExifAttr(orient_attr,orient);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        
        if (orient != null) {
            SystemOperations.d("orient not null!!!");
            try {
                // For example "90" parses to 90; non-numeric text is logged and rotation stays 0.
                rotation = Integer.parseInt(orient);
            } catch(NumberFormatException nfe) {
                SystemOperations.d("Error: " + nfe.getMessage());
            }
        }
        
        return rotation;
    }

    /**
     * Resolves a URI to a file path. file: URIs are first matched against MediaStore; MediaStore
     * image content URIs are queried for their DATA column; other URIs are cut at the storage
     * root. Any exception is swallowed and gives null.
     */
    public static String getPathFromUri(Uri selected_image,Activity activity) {
        String path = null;
        
        try {
            final String storage_path = SystemOperations.getStorageDirPath();
            if (selected_image.getScheme().equalsIgnoreCase("file")) {
                String temp_path = SystemOperations.GetPathWithCheck(selected_image.getPath(), activity);
                if (temp_path != null) {
                    path = temp_path;
                }
                else if (selected_image.toString().contains(storage_path)) {
                    int position = selected_image.toString().indexOf(storage_path);
                    path = selected_image.toString().toString().substring(position);
                }
            } else if (selected_image.getScheme().equalsIgnoreCase("content")) {
                if (selected_image.toString().contains("content://media/external/images/media/")) {
                    path = SystemOperations.getPath(selected_image, activity);
                    SystemOperations.ShowLog("handyphoto","path = "+path);
                } else if (selected_image.toString().contains(storage_path)) {
                    int position = selected_image.toString().indexOf(storage_path);
                    String temp_path = selected_image.toString().toString().substring(position);
                    SystemOperations.ShowLog("handyphoto","looking for a path = "+temp_path);
                    // When MediaStore has no matching row, the cut-out path itself is returned
                    // unverified.
                    path = SystemOperations.GetPathWithCheck(temp_path, activity);
                    if (path == null) {
                        path = temp_path;
                    }
                }
            }
        } catch(Exception e) {
            
        }
        
        return path;
    }
    
    /**
     * The LIKE pattern "%"+sample_path matches any stored DATA path ending with sample_path, and
     * only the first row is used. An empty cursor makes getString throw, which is caught, logged
     * and returned as null. Newer SDKs call loadInBackground synchronously on the calling thread.
     */
    private static String GetPathWithCheck(String sample_path,Activity activity) {
        String path = null;
        
        String []  projectionId = { MediaStore.Images.Media.DATA };
        String [] selectionArgs = { "%" + sample_path };
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                Cursor mediaCursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionId, MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs, null);
                int col_orient_index = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                SystemOperations.ShowLog("handyphoto","col_orient_index = "+col_orient_index);
                mediaCursor.moveToFirst();
                path = mediaCursor.getString(col_orient_index);
                mediaCursor.close();
            }
            else
            {
                CursorLoader cursorLoader = new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionId, MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs, null);
                Cursor c = cursorLoader.loadInBackground();
                try {
                    c.moveToFirst();
                    path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                } finally {
                    c.close();
                }
            }
        }
        catch( Exception e) {
            SystemOperations.ShowLog("handyphoto","Catched exception");
        }
        
        return path;
    }
    
    /**
     * No exception handling here; an empty cursor or a missing column propagates to the caller,
     * which getPathFromUri catches.
     */
    public static String getPath(Uri uri,Activity activity) {
        String []  projectionId = { MediaStore.Images.Media.DATA };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            Cursor cursor = activity.managedQuery(uri, projectionId, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String result = cursor.getString(column_index);
            cursor.close();
            return result;
        }
        else
        {
            CursorLoader cursorLoader = new CursorLoader(activity, uri, projectionId, null, null, null);
            Cursor c = cursorLoader.loadInBackground();
            try {
                c.moveToFirst();
                return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            } finally {
                c.close();
            }
        }
    }
    
    /**
     * Reads the ORIENTATION column of the row the URI points at; any failure, including an empty
     * cursor, returns null.
     */
    public static String getImageOrientation(Uri uri,Activity activity) {
        try {
            String []  projectionId = { MediaStore.Images.ImageColumns.ORIENTATION };
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                Cursor cursor = activity.managedQuery(uri, projectionId, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                cursor.moveToFirst();
                String result = cursor.getString(column_index);
                cursor.close();
                return result;
            }
            else
            {
                CursorLoader cursorLoader = new CursorLoader(activity, uri, projectionId, null, null, null);
                Cursor c = cursorLoader.loadInBackground();
                try {
                    c.moveToFirst();
                    return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                } finally {
                    c.close();
                }
            }
        } catch (Exception e){
            return null;
        }
    }
    
    /**
     * Same suffix match as GetPathWithCheck, but reads ORIENTATION; failures are logged and return
     * null, which sends getImageRotationFromUri to its EXIF fallback.
     */
    public static String GetImageOrientationPath(String sample_path,Activity activity) {
        try {
            String []  projectionId = { MediaStore.Images.ImageColumns.ORIENTATION };
            String [] selectionArgs = { "%" + sample_path };
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                Cursor mediaCursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionId, MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs, null);
                int col_orient_index = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                SystemOperations.ShowLog("handyphoto","col_orient_index = "+col_orient_index);
                mediaCursor.moveToFirst();
                String result = mediaCursor.getString(col_orient_index);
                mediaCursor.close();
                return result;
            }
            else
            {
                CursorLoader cursorLoader = new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionId, MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs, null);
                Cursor c = cursorLoader.loadInBackground();
                try {
                    c.moveToFirst();
                    return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                } finally {
                    c.close();
                }
            }
        } catch (Exception e){
            SystemOperations.ShowLog("handyphoto","Can't take image orientation");
            return null;
        }
    }
    
    /**
     * Maps the EXIF orientation tags 6, 3 and 8 to "90", "180" and "270", but only while orient is
     * still null; any other tag value, including null, gives null and so a rotation of 0.
     */
    public static String GetOrientFromExifAttr(String orient_attr,String orient) {
        if ("6".equals(orient_attr) && orient == null) {
            return "90";
        }
        if ("3".equals(orient_attr) && orient == null) {
            return "180";
        }
        if ("8".equals(orient_attr) && orient == null) {
            return "270";
        }
        return null;
    }
    
    /**
     * Avoids repeating the manufacturer when the model already starts with it, e.g. "Pixel" with
     * "Google" gives "Google Pixel"; the comparison is case-sensitive.
     */
    @SuppressLint("DefaultLocale")
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
    
    /**
     * A labelRes of 0 means the label was given as a literal string rather than a resource id.
     */
    public static String getAppName(Context context) {
        ApplicationInfo appinfo = context.getApplicationInfo();
            if (appinfo.labelRes == 0) {
                return appinfo.nonLocalizedLabel.toString();
            } else {
                return context.getResources().getString(appinfo.labelRes);
            }
    }
    
    /**
     * Returns the manifest versionName; if the package lookup fails, this logs the error and
     * returns "".
     */
    public static String getAppVersion(Context context) {
        
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e("getAppVersion "+e);
            e.printStackTrace();
            
            return "";
        }
        
    }
    
    /**
     * True for the SHOW_LOGS, SEND_LOGS and TEST flavours; this controls the local logging in
     * ShowLog.
     */
    public static boolean areLogsEnabled() {
        boolean result = false;

        if (VERSION_TYPE == VERSION_TYPE_SHOW_LOGS || VERSION_TYPE == VERSION_TYPE_TEST || VERSION_TYPE == VERSION_TYPE_SEND_LOGS) {
            result = true;
            
        }
        
        return result;
    }
    
    /**
     * True only for SEND_LOGS, which turns on the HandyPhotoLib forwarding in ShowLog.
     */
    public static boolean sendingLogsEnabled() {
        boolean result = false;

        if (VERSION_TYPE == VERSION_TYPE_SEND_LOGS) {
            result = true;
            
        }
        
        return result;
    }
    
    public static boolean isReleaseVersion() {
        boolean result = false;

        if (VERSION_TYPE == VERSION_TYPE_RELEASE) {
            result = true;
        }
        
        return result;
    }
    
    public static boolean isTestVersion() {
        boolean result = false;

        if (VERSION_TYPE == VERSION_TYPE_TEST) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Installs the logger used by e and ShowLog; passing null turns forwarding off again.
     */
    public static void setFirebaseLogger(IFirebaseLogger logger) {
        KFBLogger = logger;
    }
    
}
