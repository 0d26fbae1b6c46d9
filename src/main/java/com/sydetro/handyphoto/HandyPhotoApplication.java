/*
 * Application class that passes low-memory callbacks to the native library before the default
 * handling.
 */
package com.sydetro.handyphoto;

import androidx.multidex.MultiDexApplication;

public class HandyPhotoApplication extends MultiDexApplication {
  @Override
  public void onLowMemory() {
    HandyPhotoLib.onLowMemory();
    super.onLowMemory();
  }
}
