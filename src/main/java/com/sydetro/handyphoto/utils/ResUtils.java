/*
 * Reads a drawable resource's pixel size scaled to the display density, without decoding the
 * bitmap itself.
 */
package com.sydetro.handyphoto.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class ResUtils
{
	public static class Size
	{
		public int width;
		public int height;
		public Size(int _width, int _height)
		{
			width = _width;
			height = _height;
		}
	}

	public static Size getResourceSize(Context ctx, int resid)
	{
		return getResourceSize(ctx.getResources(), resid);
	}

	public static Size getResourceSize(Resources res, int resid)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		// Bounds-only decoding fills outWidth, outHeight and inDensity but allocates no pixels.
		options.inJustDecodeBounds = true;

		DisplayMetrics metrics = res.getDisplayMetrics();
		options.inTargetDensity = metrics.densityDpi;
		BitmapFactory.decodeResource(res, resid, options);

		// Scales by the ratio of target to source density: a 100x50 image from a 160 dpi folder on
		// a 480 dpi screen gives ratio 3 and a size of 300x150.
		float ratio = (float)options.inTargetDensity / (float)options.inDensity;

		int width = (int)((float)options.outWidth * ratio);
		int height = (int)((float)options.outHeight * ratio);

		return new Size(width, height);
	}

}
