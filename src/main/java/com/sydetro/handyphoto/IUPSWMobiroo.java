/*
 * Declares a single void method that takes a Context and an Activity.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.Context;

public interface IUPSWMobiroo
{
	public void getInstanceWithStartAuth(Context context, Activity activity);
}
