/*
 * Classifies the screen as phone, phablet or tablet and reports its orientation, all from the
 * display metrics. getType checks the smallest width in dp first. It calls the private
 * diagonal-size estimate only when that width is below the tablet threshold.
 */
package com.sydetro.handyphoto.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class Device
{
	public final static int PHONE = 0;
	public final static int PHABLET = 1;
	public final static int TABLET = 2;

	public final static int ORIENTATION_PORTRAIT  = 0;
	public final static int ORIENTATION_LANDSCAPE = 1;

	/**
	Get the screen's diagonal size in inches
	@param ctx The context.
	@return The diagonal size.
	*/
	private static float getDiagonalInchSize(Context ctx)
	{
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int orientation = wm.getDefaultDisplay().getRotation();
		float widthDpi;
		float heightDpi;

		if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180)
		{
			widthDpi  = metrics.ydpi;
			heightDpi = metrics.xdpi;
		}
		else
		{
			widthDpi  = metrics.xdpi;
			heightDpi = metrics.ydpi;
		}

		// Fall back to densityDpi when the reported dpi looks wrong
		if(Math.abs(Math.min(widthDpi, heightDpi) - metrics.densityDpi) > 40)
		{
			widthDpi  = metrics.densityDpi;
			heightDpi = widthDpi;
		}

		float widthInches  = metrics.widthPixels / widthDpi;
		float heightInches = metrics.heightPixels / heightDpi;

		// Compute screen size
		return (float)Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
	}

	/**
	 * Example: 1080x1920 pixels at density 3 is 360 dp wide. At 480 dpi the diagonal is sqrt(2.25²
	 * + 4²), about 4.59 inches, so the result is PHONE.
	 */
	public static int getType(Context ctx)
	{
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float smallestWidthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
		if(smallestWidthDp >= 500)
		{
			return TABLET;
		}

		float diagonalInches = getDiagonalInchSize(ctx);

		if(diagonalInches >= 5.2)
		{
			return PHABLET;
		}

		if(smallestWidthDp >= 400)
		{
			return PHABLET;
		}
		return PHONE;
	}

	public static int getOrientation(Context ctx)
	{
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return getOrientation(metrics);
	}
	public static int getOrientation(DisplayMetrics metrics)
	{
		// A square screen is reported as landscape.
		return (metrics.widthPixels < metrics.heightPixels) ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
	}
}
