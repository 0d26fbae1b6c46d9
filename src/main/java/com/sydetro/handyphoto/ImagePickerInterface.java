package com.sydetro.handyphoto;

/**
 * Used as a result holder when Image was picked
 *
 */
public interface ImagePickerInterface {

    /**
     * Is called when picture picked
     */
    void onPicturePicked(String pictureFileName, ImageOptions options);

    /**
     * Is called when error while start picking
     */
    void onStartPickFromCameraError(String message);

    /**
     * Is called when error while picking
     */
    void onErrorWhilePick(String message);
}
