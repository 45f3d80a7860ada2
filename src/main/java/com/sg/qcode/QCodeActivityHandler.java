/*
 * Builds one MultiFormatReader from the given hints and gives it to a handler on a new
 * HandlerThread, so decoding never blocks the main thread. A frame travels from the camera to
 * decodeHandler as R.id.decode, then through decode, then back to this handler as a result, and
 * handleMessage asks for the next frame. Each handled result leads to at most one new frame
 * request, and the reader is only touched on the decode thread. The decode thread runs until quit
 * stops its looper.
 */
package com.sg.qcode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.sg.ralronex.R;
import com.sg.ralronex.ui.activity.QCodeActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan loop of QCodeActivity on the main thread. Preview frames are decoded on a
 * separate thread; each result comes back here as R.id.decode_succeeded or R.id.decode_failed.
 * A failed decode, a code of the wrong form and R.id.restart_preview all ask the camera for the
 * next frame. After a good code nothing is asked until the activity sends restart_preview or
 * decode_failed.
 */
public final class QCodeActivityHandler extends Handler {

    private final QCodeActivity activity;
    private final CameraManager cameraManager;
    /**
     * Bound to the decode thread's looper; it is the target CameraManager sends each requested
     * preview frame to.
     */
    private final Handler decodeHandler;

    public QCodeActivityHandler(QCodeActivity activity,
                                Collection<BarcodeFormat> decodeFormats,
                                Map<DecodeHintType, ?> baseHints,
                                String characterSet,
                                CameraManager cameraManager) {
        // Bound to the main looper whatever thread builds it, so handleMessage and the activity
        // calls in it always run on the main thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        // A fresh EnumMap is filled, so the puts below never change the caller's baseHints.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Overwrites any POSSIBLE_FORMATS in baseHints; with null decodeFormats only QR codes are
        // tried.
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Captured by the decode handler and used only on its thread.
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        HandlerThread decodeThread = new HandlerThread("QCodeDecode");
        // The thread must be started before getLooper, which waits until the looper exists.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Any other message code on the decode thread is ignored.
                if (message.what == R.id.decode) {
                    // The message carries the frame bytes in obj, and this code reads arg1 as
                    // width and arg2 as height.
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // Starts the loop by asking for the first frame; every later request is made in
        // handleMessage.
        requestFrame();
        activity.drawViewfinder();
    }

    /** Runs on the decode thread. */
    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        // The crop is the whole frame (left 0, top 0, full width and height) and is not mirrored.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result = null;
        try {
            // decodeWithState keeps the hints set once in the constructor instead of reloading
            // them per frame.
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            // Runs whether or not a code was found, so no state carries from one frame to the
            // next.
            reader.reset();
        }
        if (result != null) {
            // Posted on this handler, so the result is handled on the main thread.
            obtainMessage(R.id.decode_succeeded, result).sendToTarget();
        } else {
            obtainMessage(R.id.decode_failed).sendToTarget();
        }
    }

    /** Ends the decode thread and drops the results still queued for the activity. */
    public void quit() {
        // Stops the decode thread; frames still queued to decodeHandler are not decoded.
        decodeHandler.getLooper().quit();
        // A null token removes every pending message and callback of this handler, so no queued
        // result reaches the activity.
        removeCallbacksAndMessages(null);
    }

    private void requestFrame() {
        // Asks for one preview frame only; after each frame the request has to be repeated.
        cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            requestFrame();
            activity.drawViewfinder();
        } else if (message.what == R.id.decode_succeeded) {
            // false: the code is not of the expected form, so keep scanning.
            if (!activity.handleDecode((Result) message.obj, null, 1f)) {
                requestFrame();
            }
        } else if (message.what == R.id.decode_failed) {
            requestFrame();
        }
    }
}
