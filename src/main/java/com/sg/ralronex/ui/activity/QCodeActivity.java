/*
 * Scans a QR code with the camera, then binds a filter or a device to the current SGSession,
 * chosen by the "IsFilter" intent extra. The camera starts only once two conditions meet: camera
 * permission (isPermissionEnable) and a live preview surface (hasSurface). Both openCamera and
 * surfaceCreated call initCamera, so whichever comes last starts the preview and creates the
 * QCodeActivityHandler. handleDecode turns decoded text into a bind request. When a bind fails or
 * is abandoned, a restart_preview or decode_failed message goes back to the handler so scanning
 * can go on. The handler is created once and quit only in onDestroy, while surfaceDestroyed closes
 * the camera driver.
 */
package com.sg.ralronex.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.sg.qcode.IntentSource;
import com.sg.qcode.QCodeActivityHandler;
import com.sg.ralronex.R;
import com.sg.ralronex.SGApplicationException;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.rest.DeviceInfo;
import com.sg.ralronex.uitl.Tools;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Opens the camera and scans a QR code to bind either a device or a filter.
 */
public class QCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback {


    /**
     * Null until initCamera first opens the camera, and created only once after that. The bind
     * callbacks use it without a null check, which holds because a scan needs the handler.
     */
    private QCodeActivityHandler handler;
    private ViewfinderView finderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; lets openCamera start the camera when the
     * surface already exists and surfaceCreated will not fire again.
     */
    private boolean hasSurface;
    /**
     * Passed to the handler constructor in initCamera; openCamera resets decodeFormats and
     * characterSet to null before that.
     */
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private CameraManager cameraManager;
    private IntentSource source;

    SurfaceView surfaceView;
    /**
     * Set once in onCreate from the "IsFilter" extra; true sends scans to bindFilter, false to
     * bindDevice.
     */
    boolean isFilterQcode = false;

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public ViewfinderView getFinderView() {
        return finderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        finderView.drawViewfinder();
    }

    /**
     * Returns true once a bind has been started or the naming dialog shown, not when the bind has
     * finished, since that result arrives later through a callback. Returns false with a
     * qcode_invalid toast when the text is rejected; the exception's own message is never shown.
     */
    public boolean handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        String data = rawResult.getText();

        try {
            if (isFilterQcode )
                bindFilter(data);
            else
                bindDevice(data);
            return true;
        } catch (SGApplicationException e) {
            Toast toast = Toast.makeText(this, getString(R.string.qcode_invalid), Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
    }
    private void bindFilter(String data) throws SGApplicationException {
        // A filter code is accepted on length alone: exactly 20 characters, any content.
        if (data.length() != 20)
            throw new SGApplicationException("错误的滤芯ID");

        final Dialog load_dialog = Tools.createLoadingDialog(this, "正在验证滤芯");
        load_dialog.show();

        // The filter is bound to the session's current device, so a current session and device
        // must exist when scanning filters.
        String mac = SGSession.getCurrentSession().getCurrentDevice().deviceId();

        SGSession.getCurrentSession().bindFilterToDevice(mac, data, new SGSession.bindFilterCallback() {
            @Override
            public void OnBindFilterComplete() {
                load_dialog.dismiss();
                finish();
                Toast toast = Toast.makeText(QCodeActivity.this, "滤芯绑定成功,设备已复位", Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void OnBindFilterError(String errorMsg) {
                Toast toast = Toast.makeText(QCodeActivity.this, errorMsg, Toast.LENGTH_LONG);
                toast.show();
                load_dialog.dismiss();
                // handleMessage is called directly, so restart_preview is processed at once on
                // this thread rather than queued.
                Message msg = new Message();
                msg.what = R.id.restart_preview;
                handler.handleMessage(msg);
            }
        });
    }
    private void  bindDevice(String data) throws SGApplicationException {
        // data: MAC/code
        String[] parts = data.split("/");
        // split drops trailing empty strings, so "A1B2C3D4E5F6/" gives one part and "a/b/c" three;
        // both fail this check.
        if (parts.length != 2)
            throw new SGApplicationException();
        String mac = parts[0];
        String vcode = parts[1];

        // matches needs the whole string: the MAC must be 12 hex digits without separators, e.g.
        // "A1B2C3D4E5F6", and the code exactly six decimal digits, e.g. "123456".
        if (!mac.matches("([0-9a-fA-F]{2}){6}"))
            throw new SGApplicationException();
        if (!vcode.matches("[0-9]{6}"))
            throw new SGApplicationException();

        // A valid code first opens a naming dialog; the bind request is sent only after OK with a
        // non-blank name.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.qcode_device_name));
        LayoutInflater factory = LayoutInflater.from(this);
        View viewInflated = factory.inflate(R.layout.dialog_device_name, null, false);
        final EditText input = (EditText) viewInflated.findViewById(R.id.deivce_name_edit);

        builder.setView(viewInflated);


        // Back or a touch outside the dialog restarts the preview at once, through a direct
        // handleMessage call.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                final Message msg = new Message();
                msg.what = R.id.restart_preview;
                handler.handleMessage(msg);
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading dialog is built before the name check but shown only once the name
                // passes.
                final Dialog load_dialog = Tools.createLoadingDialog(QCodeActivity.this, "test");
                String device_name = input.getText().toString();
                // A blank or whitespace-only name shows a toast and queues decode_failed with
                // sendMessage; the naming dialog is already closed by then, so the device is not
                // bound.
                if (device_name.trim().isEmpty())
                {
                    final Toast toast = Toast.makeText(QCodeActivity.this, "请输入设备名称", Toast.LENGTH_LONG);
                    toast.show();
                    final Message m = new Message();
                    m.what = R.id.decode_failed;
                    handler.sendMessage(m);
                    return;
                }
                load_dialog.show();
                SGSession.getCurrentSession().bindDevice(mac, vcode, device_name, new SGSession.bindDeviceCallback() {
                    @Override
                    public void OnBindDeviceComplete(DeviceInfo devices) {
                        load_dialog.dismiss();

                        Intent intent = new Intent(QCodeActivity.this, MainActivity.class);
                        // Opens MainActivity in a new task and closes the scanner once the device
                        // is bound.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void OnBindDeviceError(String errorMsg) {
                        Toast toast = Toast.makeText(QCodeActivity.this, errorMsg, Toast.LENGTH_LONG);
                        toast.show();
                        load_dialog.dismiss();
                        Message msg = new Message();
                        msg.what = R.id.restart_preview;
                        handler.handleMessage(msg);
                    }
                });

            }
        });
        // dialog.cancel() also fires the cancel listener above, so restart_preview is handled at
        // once and decode_failed is queued after it.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                final Message m = new Message();
                m.what = R.id.decode_failed;
                handler.sendMessage(m);
            }
        });
        builder.show();

    }
    /**
     * Matched in onRequestPermissionsResult to spot the camera request.
     */
    private static final int REQUEST_PERMISSION_CAMERA_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcode);
        hasSurface = false;

        Intent it = getIntent();
        // Defaults to false, so a launch without the extra binds a device.
        isFilterQcode = it.getBooleanExtra("IsFilter", false);
        if (isFilterQcode) {
            ((TextView) findViewById(R.id.qcode_hint)).setText(getString(R.string.qcode_filter_hint));
        }
        surfaceView =  (SurfaceView)findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // On API 23 and up the permission is asked for at runtime. If it is already granted, only
        // the flag is set here and onResume opens the camera. Otherwise the grant result calls
        // openCamera. Below API 23 the permission comes with installation, so the camera opens
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                isPermissionEnable = true;
            } else {
                requestPermissions(new String[] {Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA_CODE);
            }
        } else {
            isPermissionEnable = true;
            openCamera();
        }

    }
    /**
     * Gate checked first by openCamera; false until permission is known to be granted.
     */
    private boolean isPermissionEnable = false;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA_CODE:
                // An interrupted request delivers no results
                isPermissionEnable = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);


                // Called even after a denial; openCamera then returns at once and no preview
                // starts.
                openCamera();
                break;
        }
    }

    /**
     * Does nothing without permission. Otherwise it creates the CameraManager once, links the
     * viewfinder to it and, if the surface already exists, starts the camera; if not,
     * surfaceCreated starts it later.
     */
    private void openCamera(){
        if (!isPermissionEnable)
            return;

        if (cameraManager == null)
            cameraManager = new CameraManager(this);

        finderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        finderView.setCameraManager(cameraManager);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point screenResolution = new Point();
        display.getSize(screenResolution);
        decodeFormats = null;
        characterSet = null;

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceView.getHolder());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Below API 23 onCreate has already opened the camera, so only the flag is set. On API 23
        // and up this is where the camera opens after onCreate and after each resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isPermissionEnable = true;
        } else {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is kept across pause and resume, so its decode thread ends only here.
        if (handler != null)
            handler.quit();
    }
    /**
     * Tells the user the camera could not start; OK and cancel both use FinishListener with this
     * activity.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }
    /**
     * Skipped while the manager is null (no permission yet) or the camera is already open, so
     * repeated calls from openCamera and surfaceCreated do not reopen it. An IOException or
     * RuntimeException while opening leads to the error dialog. The handler is created only after
     * the preview has started, and only once.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager != null && !cameraManager.isOpen()) {
            try {
                cameraManager.openDriver(surfaceHolder);
                cameraManager.startPreview();
                if (handler == null) {
                    handler = new QCodeActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
                }

            } catch (IOException ioe) {

                displayFrameworkBugMessageAndExit();
            } catch (RuntimeException e) {
                displayFrameworkBugMessageAndExit();
            }
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before initCamera so that a later openCamera call knows the surface is ready.
        hasSurface = true;
        initCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Closing the driver makes isOpen false, so the next surfaceCreated opens the camera
        // again; the handler is kept.
        hasSurface = false;
        if (cameraManager != null && cameraManager.isOpen()) {
            cameraManager.stopPreview();
            cameraManager.closeDriver();
        }
    }
}
