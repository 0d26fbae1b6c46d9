/*
 * Drives the default camera through android.hardware.Camera, feeding preview frames to native code
 * and delivering captured photos as Bitmaps. initialize must run first: it opens the camera, sets
 * a 640×480 preview and the largest picture size with the same aspect ratio, allocates one frame
 * buffer, passes it to initCamera and starts the preview. Each frame re-queues that buffer and
 * signals previewFrame. release stops the camera, releases native state and turns the other calls
 * into no-ops until initialize runs again.
 */
package com.sydetro.handyphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class RealtimeCamera {

    public interface OnPhotoTakenListener {
        public void onPhotoTaken(Bitmap bitmap);
    }

    private OnPhotoTakenListener m_listener;
    private Camera.PreviewCallback callback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // With setPreviewCallbackWithBuffer, frames arrive only while a buffer is queued, so
            // the same buffer is queued again on every frame; the frame bytes are not passed on,
            // because the native side received the array in initCamera.
            camera.addCallbackBuffer(buffer);
            previewFrame();
        }
    };
    private Camera.PictureCallback m_picture_callback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log("onPictureTaken");
            try {
                // decodeByteArray returns null for undecodable data, and the listener then
                // receives null; exceptions are only logged.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log("Decoded ok");
                if(m_listener != null) {
                    m_listener.onPhotoTaken(bitmap);
                }
            } catch (Exception e) {
                SystemOperations.e("onPictureTaken " + e);
                e.printStackTrace();
            }
        }
    };

    private Camera camera;
    private String m_temp_directory;
    private byte[] buffer;

    public void setOnPhotoTakenListener(OnPhotoTakenListener listener) {
        m_listener = listener;
    }

    private void Log(String text) {
        Log.d("DEBUG", text);
    }

    private void setCameraParameters() {
        Camera.Parameters params = camera.getParameters();

        List<Camera.Size> preview_sizes = params.getSupportedPreviewSizes();
        Camera.Size max_preview_size = preview_sizes.get(0);
        for(Camera.Size size: preview_sizes) {
            Log.d("DEBUG","width = " + size.width + " height = " + size.height);
        }
        // Supported preview sizes are only logged; 640×480 is requested regardless.
        params.setPreviewSize(640, 480);

        List<Camera.Size> picture_sizes = params.getSupportedPictureSizes();
        Camera.Size max_picture_size = picture_sizes.get(0);
        boolean ratio_found = false;
        int width = params.getPreviewSize().width;
        int height = params.getPreviewSize().height;
        // For 640×480 the ratio is 4/3, so 2048×1536 matches and 1920×1080 does not.
        float ratio = (float)width/(float)height;
        // Largest picture size with the same aspect ratio as the preview
        for(Camera.Size size: picture_sizes) {
            // Ratios are compared exactly; the first match replaces the first listed size, with
            // equal widths the later entry wins, and if none match the first listed size is kept.
            if((!ratio_found || size.width >= max_picture_size.width) && (float)size.width/(float)size.height == ratio) {
                max_picture_size = size;
                ratio_found = true;
                Log.d("DEBUG","width = " + size.width + " height = " + size.height);
            }
        }
        params.setPictureSize(max_picture_size.width, max_picture_size.height);
        Log("Picture size = " + max_picture_size.width + " x " + max_picture_size.height);
        camera.setParameters(params);
    }

    public void initialize(String temp_directory) {
        Log("Initialize");

        m_temp_directory = temp_directory;
        camera = Camera.open();
        setCameraParameters();
        int width = camera.getParameters().getPreviewSize().width;
        int height = camera.getParameters().getPreviewSize().height;

        int format = ImageFormat.YV12;
        int bitsPerPixel = ImageFormat.getBitsPerPixel(format);
        // YV12 reports 12 bits per pixel, so 640×480 gives 640*480*12 = 3,686,400 bytes.
        buffer = new byte[width * height * bitsPerPixel];
        camera.addCallbackBuffer(buffer);

        initCamera(buffer, width, height, bitsPerPixel);

        startPreview();
    }

    public void startPreview() {
        if (camera != null) {
            // Used by initialize and after pause; it registers the buffered callback before
            // starting.
            camera.setPreviewCallbackWithBuffer(callback);
            camera.startPreview();
        }
    }

    public void takePhoto() {
        if (camera != null) {
            camera.takePicture(null, null, m_picture_callback);
        }
    }

    public void pause() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // The Java camera is released before the native state, and nulling camera makes later
            // calls do nothing.
            releaseCamera();
            buffer = null;
            Log("Camera released successfuly");
        }
    }

    /**
     * initCamera receives the same array that is queued with the camera, plus its dimensions, so
     * the native side can read each frame that previewFrame signals.
     */
    private native void initCamera(final byte[] preview, int width, int height, int bitsPerPixel);
    private native void releaseCamera();
    public native void previewFrame();
    public native void drawFrame();
    public native void passPhotoBitmap(Bitmap photo);
}
