/*
 * Stand-in for ZXing's Android client class camera.CameraManager (the Android client is not served
 * by a registry). Written from how QCodeActivity and QCodeActivityHandler use it, over the
 * deprecated android.hardware.Camera API that the app targets.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on a surface and hands single preview frames (NV21,
 * the default preview format) to a handler on request. Used from the main thread only; the
 * camera delivers its frames on that thread too, since it is opened there.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private Camera camera;
    private boolean previewing;
    /** Where the next preview frame goes; null when no frame is requested. */
    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera frameCamera) {
            Handler handler = previewHandler;
            if (handler == null) {
                return;
            }
            // One frame per request.
            previewHandler = null;
            Camera.Size size = frameCamera.getParameters().getPreviewSize();
            handler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
        }
    };

    public CameraManager(Context context) {
        // The camera API needs no context.
    }

    /**
     * Opens the first back-facing camera and sets the surface it previews on.
     *
     * @throws IOException if there is no back-facing camera or the surface cannot be used
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // No preview size, focus mode or other parameter is configured, unlike ZXing's openDriver,
        // which sets them before the preview starts.
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new IOException("No back-facing camera");
        }
        try {
            theCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            theCamera.release();
            throw e;
        }
        camera = theCamera;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            // A frame asked for while the camera was stopped or closed comes from this preview.
            if (previewHandler != null) {
                camera.setOneShotPreviewCallback(previewCallback);
            }
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Asks for the next preview frame. It arrives at the handler as a message with what =
     * message, arg1 = width, arg2 = height and obj = the frame bytes. While the preview is
     * stopped the request waits for it to start again.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // The request is kept while the preview is stopped and is served by the next startPreview.
        // ZXing ignores a request made while not previewing, and its stopPreview clears a pending
        // one.
        previewHandler = handler;
        previewMessage = message;
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }
}
