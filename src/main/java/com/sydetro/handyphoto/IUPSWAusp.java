/*
 * Declares a single void method that takes a Context.
 */
package com.sydetro.handyphoto;

import android.content.Context;

public interface IUPSWAusp
{
	public void getInstance(Context context);
}
