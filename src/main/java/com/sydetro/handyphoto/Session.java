/*
 * Stores the session's name, exif_undo value and the ImageOptions width, height, rotation and
 * format in a private SharedPreferences file, and reads them back. save needs options set, for
 * example by load, and commit writes synchronously. load always builds a fresh ImageOptions and
 * uses "image", 0, -1 for both dimensions, 0 rotation and the JPG type for missing keys, so -1
 * dimensions mean nothing was saved.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
	private static final String SESSION_FILE_NAME = "android_session";
	
	/**
	 * The name is stored under the key "path".
	 */
	private static final String KEY_NAME = "path";
	private static final String KEY_EXIF_UNDO = "exif_undo";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_ROTATION = "rotation";
	private static final String KEY_FORMAT = "format";
	
	String name;
	int exif_undo;
	ImageOptions options;
	
	public void save(Context context)
	{
		SharedPreferences s = context.getSharedPreferences(SESSION_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = s.edit();
		
		e.putString(KEY_NAME, name);
		e.putInt(KEY_EXIF_UNDO, exif_undo);
		
		e.putInt(KEY_WIDTH, options.outWidth);
		e.putInt(KEY_HEIGHT, options.outHeight);
		e.putInt(KEY_ROTATION, options.rotation);
		e.putInt(KEY_FORMAT, options.imageType);
		
		e.commit();
	}
	
	public void load(Context context)
	{
		SharedPreferences s = context.getSharedPreferences(SESSION_FILE_NAME, Context.MODE_PRIVATE);
		name = s.getString(KEY_NAME, "image");
		exif_undo = s.getInt(KEY_EXIF_UNDO, 0);
		
		options = new ImageOptions();		
		options.outWidth = s.getInt(KEY_WIDTH, -1);
		options.outHeight = s.getInt(KEY_HEIGHT, -1);
		options.rotation = s.getInt(KEY_ROTATION, 0);
		options.imageType = s.getInt(KEY_FORMAT, ImageOptions.KPixTypeJPG);
	}
}
