/*
 * Adds a rotation and an image-type code to BitmapFactory.Options. A new instance starts at
 * rotation 0 with an undefined type.
 */
package com.sydetro.handyphoto;

import android.graphics.BitmapFactory;

public class ImageOptions extends BitmapFactory.Options
{
	/**
	 * imageType codes: -1 means unknown, and the formats use 401 to 405.
	 */
	public static final int KPixTypeUndefined = -1;
	public static final int KPixTypeJPG       = 401;
	public static final int KPixTypePNG       = 402;
	public static final int KPixTypeTIFF      = 403;
	public static final int KPixTypeRAW       = 404;
	public static final int KPixTypeOthers    = 405;

	public int               rotation;
	public int               imageType;
	
	public ImageOptions()
	{
		rotation = 0;		
		imageType = KPixTypeUndefined;
	}
	
	public int getImageType()
	{
		return imageType;
	}
};
