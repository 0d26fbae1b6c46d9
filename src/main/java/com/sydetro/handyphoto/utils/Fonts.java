package com.sydetro.handyphoto.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class Fonts
{
	private static final HashMap<String, Typeface> m_cache = new HashMap<String, Typeface>();

	/**
	 * Loads a typeface from the assets once per path and keeps it for later calls.
	 */
	public static synchronized Typeface get(Context ctx, String path)
	{
		Typeface tf = m_cache.get(path);
		if(tf == null)
		{
			tf = Typeface.createFromAsset(ctx.getAssets(), path);
			m_cache.put(path, tf);
		}
		return tf;
	}

	public static void applyFontToViewHierarchy(View view, String path)
	{
		applyFontToViewHierarchy(view, get(view.getContext(), path));
	}

	/**
	 * Sets the typeface on the view, if it is a TextView, or on every TextView below it.
	 */
	public static void applyFontToViewHierarchy(View view, Typeface tf)
	{
		if(view instanceof TextView)
			((TextView)view).setTypeface(tf);
		else if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++)
				applyFontToViewHierarchy(group.getChildAt(i), tf);
		}
	}
}
