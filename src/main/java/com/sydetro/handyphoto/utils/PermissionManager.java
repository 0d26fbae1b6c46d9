/*
 * Wraps runtime permission checks and requests. Below Android M, permissions are granted at
 * install time, so the check always passes and a request does nothing.
 */
package com.sydetro.handyphoto.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionManager
{
	public static int CAMERA_REQUEST = 1;
	public static int WRITE_EXTERNAL_STORAGE_REQUEST = 0;

	public static boolean checkPermission(Context ctx, String permission)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		int res = ActivityCompat.checkSelfPermission(ctx, permission);
		if(res != PackageManager.PERMISSION_GRANTED)
			return false;

		return true;
	}

	/**
	 * The outcome is delivered to the activity's onRequestPermissionsResult with the same
	 * requestId.
	 */
	public static void requestPermission(Activity a, String permission, int requestId)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		String[] perm ={ permission };
		ActivityCompat.requestPermissions(a, perm, requestId);
	}
}
