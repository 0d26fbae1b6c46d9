/*
 * Java entry point to the native handyphoto library, which is loaded once when the class is
 * initialized. Nearly every member is a static native method that the library implements, in
 * groups the existing comments label as menu, spen, history and actions. The few Java bodies are
 * convenience overloads: they turn PEAction and EGLMenuIdentifier values into integer ids through
 * getId, and fill in missing arguments with 0.0 or -1 before calling the native method.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.sydetro.handyphoto.enums.EGLMenuIdentifier;
import com.sydetro.handyphoto.enums.PEAction;

public class HandyPhotoLib {

  static {
    // Runs during class initialization. If the library cannot be loaded, an UnsatisfiedLinkError
    // is thrown and no method of this class is usable.
    System.loadLibrary("handyphoto");
  }

  /**
   * Every native method needs a matching JNI symbol in the library, so renaming a method, moving
   * the package or changing a signature here breaks the link at call time.
   */
  public static native int init(Context context, int width, int height, float density, int smallScreen, String langCode);

  public static native void destroyResources();

  public static native void initResources(int glVersion);

  public static native void releaseActiveResources();

  public static native void loadActiveImageResources();

  public static native void surfaceChanged(int glVersion);

  public static native void step(float timestamp);

  public static native void draw();

  public static native void OnChangeOrientation();

  public static native void OnUndoSelected();

  public static native void OnRedoSelected();

  public static native void SetMargins(int left, int top, int right, int bottom);

  public static native void SetScreenSize(int width, int height);

  /**
   * Passes -1 for both width and height to the four-argument native saveImage.
   */
  public static void saveImage(String filePath, int jpeg_save) {
    saveImage(filePath, jpeg_save, -1, -1);
  }

  public static native void saveImage(String filePath, int jpeg_save, int width, int height);

  public static native void saveUndoDataInBackground();

  public static native void cleanHistory();

  public static native PointF getGLElementCoordinates(String elementName);

  public static native PointF getGLElementSize(String elementName);

  public static native void addNewImage(String imagePath);

  public static native boolean needToSave();

  public static native void notifyImageSaved();

  public static native void nativeTouch(int type, int x_from, int y_from, int id_);

  public static native Bitmap getBitmap(String imagePath);

  public static native Bitmap buildThumbnail(String imagePath, int width, int height,
    float scale, int rotation, int imageType, ImageOptions info);

  /**
   * Declared to throw Exception, so callers must catch or propagate whatever the native side
   * raises.
   */
  public static native void splitImage(String filePath, float scale, int rotation, int imageType, boolean newLayer, boolean opaque) throws Exception;

  public static native void getImageSize(String imagePath, BitmapFactory.Options options);

  public static native void splitBitmap(int[] textureIds, int width, int height, int columns, int rows, int textureSize, boolean newLayer, boolean opaque);

  public static native Bitmap mergeBitmaps(int[] firstData, int[] secondData, int size, int newSize);

  public static native void setShaderBinData(String shaderName, byte[] data, int shaderType);

  public static native boolean compileShader();

  public static native int genTexture();

  public static native int createTexture(int[] pixels, int width, int height);

  public static native String getShutterSpeed();

  public static native String getAperture();

  public static native String getISO();

  public static native String getLens();

  public static native String getCameraName();

  public static native float getLongitude();

  public static native float getLatitude();

  public static native void clearPostApplyActionList();

  public static native void ImageSaved();

  public static native void SetZoom(int zoom);

  // menu
  public static native void SwitchMenu(int idMenu, boolean bShow);

  public static native void invokeResumeHandyPhotoActivity();

  public native static void hideHistoryButton();

  public native static void showHistoryButton();

  public static native void onLowMemory();

  // spen
  public static native void setSPenCanvasData(int[] pixels, int width, int height);
  public static native boolean needDrawSPenCanvas(boolean pick);
  public static native void switchOriginalImage(boolean pick);
  public static native boolean hasTemporaryChanges();
  public static native void sPenZooming(boolean zooming);

  //history
  public static native int getHistoryItemWidth();
  public static native int getHistoryItemHeight();
  public static native String getHistoryItemText();
  public static native int[] getHistoryItemImage();
  public static native int getHistoryItemsCount();
  public static native int getCurrentHistoryItemIndex();
  public static native void revertToHistoryItem(int index);
  public static native void loadHistoryItem(int index);


  public static native int getLastSelectedTab();
  public static native int getLastSelectedCategory();
  public static native int getLastSelectedEditTool();
  public static native void restoreLastSession();
  public static native int getImageWidth();
  public static native int getImageHeight();
  public static native void setNeedRedraw();
  public static native void notifyProgramWasKilled();
  public static native boolean CheckSmthWasSelected();
  public static native int GetImageScale();
  public static native void SetImageScale(int scale);
  public static native void SetImageShiftX(int shiftX);
  public static native void SetImageShiftY(int shiftY);
  public static native float GetImagePosLX();
  public static native float GetImagePosTY();
  public static native float GetImagePosRX();
  public static native float GetImagePosBY();
  public static native int GetImageShiftX();
  public static native int GetImageShiftY();
  public static native float[] ImageToScreen(int OriginalX, int OriginalY);
  public static native int setDialogResult(int dialogRes);
  public static native int logI(String text);
  public static native int logE(String text);
  public static native int getPanelsVisible();
  public static native void GetImageData(int width, int height, int []buffer);
  public static native boolean isApplyVisible();
  public static native boolean isResetVisible();
  public static native int getActiveMenu();
  public static native boolean getMenuVisibility(int menuId);
  /**
   * Converts the enum to its integer id and calls the native int overload.
   */
  public static boolean getMenuVisibility(EGLMenuIdentifier identifier) { return getMenuVisibility(identifier.getId()); }

  // do actions
  public static native double doAction(int actionId, double arg1, double arg2);
  public static double doAction(PEAction actionId){ return doAction(actionId.getId(), 0., 0.); }
  public static double doAction(PEAction actionId, double arg1){ return doAction(actionId.getId(), arg1, 0.); }
  public static double doAction(PEAction actionId, double arg1, double arg2){ return doAction(actionId.getId(), arg1, arg2); }
  /**
   * The int overloads mirror the PEAction ones for callers that already hold the raw id.
   */
  public static double doAction(int actionId){ return doAction(actionId, 0., 0.);}
  public static double doAction(int actionId, double arg1){ return doAction(actionId, arg1, 0.);}
  /**
   * Uses the same default-filling overloads as doAction, but returns nothing.
   */
  public static native void postponeAction(int actionId, double arg1, double arg2);
  public static void postponeAction(PEAction actionId){ postponeAction(actionId.getId(), 0., 0.); }
  public static void postponeAction(PEAction actionId, double arg1){ postponeAction(actionId.getId(), arg1, 0.); }
  public static void postponeAction(PEAction actionId, double arg1, double arg2){ postponeAction(actionId.getId(), arg1, arg2); }
  public static void postponeAction(int actionId){postponeAction(actionId, 0., 0.);}
  public static void postponeAction(int actionId, double arg1){postponeAction(actionId, arg1, 0.);}

}
