/*
 * Covers binding a dispenser by scanning its QR code, binding a filter by scanning its id, and
 * unbinding from the main screen. The camera is shadowed so frames can be fed to the camera the
 * app opened. scanner builds the scan activity and fires the preview surface callbacks. show
 * renders a QR code into a preview frame and delivers it, and nameDialog and waitForToast wait for
 * the app's reactions. Each test first signs up through SGSession or restores a saved session,
 * then follows the activities the app starts until it reaches the scan screen.
 */
package com.sg.ralronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sg.ralronex.rest.SessionInfo;
import com.sg.ralronex.ui.activity.MainActivity;
import com.sg.ralronex.ui.activity.QCodeActivity;
import com.sg.ralronex.ui.activity.StartActivity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@Config(shadows = BindTest.ShadowOpenedCamera.class)
public class BindTest extends AppTestCase {

    /** Keeps the camera the app opened, so frames can be fed to it. */
    @Implements(Camera.class)
    public static class ShadowOpenedCamera extends ShadowCamera {
        /**
         * Set on each open; show delivers frames to whichever camera was opened last, so the app
         * must have opened one before show is called.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // Opens shadow camera 0, which backCamera registers as back-facing before each test.
            opened = ShadowCamera.open(0);
            return opened;
        }
    }

    @Before
    public void backCamera() {
        // The permission is granted up front so the scan screen is never stopped by a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void scanningADispenserBindsItUnderTheGivenName() throws Exception {
        // The dispenser exists on the cloud before sign-up; its MAC, the part before the slash, is
        // later compared with the bound device's id.
        String qr = StubServers.cloud().newDispenser();
        // followStarted launches what sign-up started, and scanner then expects the next recorded
        // start to be the scan screen.
        signUp();
        followStarted();
        scanner();
        show(qr);
        AlertDialog dialog = nameDialog();
        assertEquals(app().getString(R.string.qcode_device_name), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.deivce_name_edit)).setText("书房");
        // Binding reaches the server on another thread, so the test waits until an activity start
        // is recorded before following it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(followStarted() instanceof MainActivity);
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        assertEquals(qr.split("/")[0], device.deviceId());
        assertEquals("书房", device.getName());
    }

    @Test
    public void badCodesAndNamesAreRefusedAndScanningGoesOn() throws Exception {
        String qr = StubServers.cloud().newDispenser();
        String mac = qr.split("/")[0];
        signUp();
        followStarted();
        scanner();

        // A five-digit code is refused with a toast, and the scanner keeps reading frames.
        show(mac + "/12345");
        waitForToast(app().getString(R.string.qcode_invalid));

        show(qr);
        AlertDialog dialog = nameDialog();
        ((EditText) dialog.findViewById(R.id.deivce_name_edit)).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("请输入设备名称");
        assertNull(SGSession.getCurrentSession().getCurrentDevice());

        // Builds a six-digit code that differs from the real one: 000001 if the real code is
        // 000000, otherwise 000000. The server refuses it after a name is given.
        show(mac + "/" + (qr.endsWith("/000000") ? "000001" : "000000"));
        dialog = nameDialog();
        ((EditText) dialog.findViewById(R.id.deivce_name_edit)).setText("书房");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("设备验证码错误");
        assertNull(SGSession.getCurrentSession().getCurrentDevice());

        // The genuine code still brings up the name dialog, which shows that scanning went on
        // after each refusal.
        show(qr);
        nameDialog();
    }

    @Test
    public void scanningAFilterFillsTheFilterLevelAgain() throws Exception {
        // 1,000,000 ml through slot 1 leaves filter A at four of five lit dots; a successful
        // filter scan resets the dispenser and the level returns to five.
        String mac = signInWithDispenser("厨房");
        putUser(mac, 0, user("小明", 60, 2));
        StubServers.cloud().drink(mac, 1, 1000000, System.currentTimeMillis());
        MainActivity main = startMain();
        ViewGroup level = main.findViewById(R.id.filterAValue);
        waitFor(() -> checked(level) == 4);

        // Threads alive before the scan are remembered, so only decode threads started by this
        // scan are checked afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        main.findViewById(R.id.bindFilter).performClick();
        ActivityController<Activity> scan = scanner();
        // A 20-character id is accepted: a toast confirms, the scan screen finishes and the main
        // screen's filter level rises.
        show("F0123456789ABCDEFGHI");
        waitForToast("滤芯绑定成功,设备已复位");
        assertTrue(scan.get().isFinishing());
        waitFor(() -> checked(level) == 5);

        // After the scan activity is destroyed, every QCodeDecode thread it started must end
        // within five seconds each.
        scan.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().equals("QCodeDecode")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void filterScanNeedsAnOnlineDispenserAndATwentyCharacterId() throws Exception {
        String mac = signInWithDispenser("厨房");
        putUser(mac, 0, user("小明", 60, 2));
        MainActivity main = startMain();
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        // The filter button is pressed only after the device reports it has started.
        waitFor(device::isStarted);

        main.findViewById(R.id.bindFilter).performClick();
        scanner();
        // This id has 19 characters, one short of 20, and is refused as an invalid code.
        show("F0123456789ABCDEFGH");
        waitForToast(app().getString(R.string.qcode_invalid));

        // Once the cloud marks the dispenser offline, the filter button shows a toast instead of
        // opening the scanner, so no activity start is recorded.
        StubServers.cloud().setOnline(mac, false);
        waitFor(device::isOffline);
        main.findViewById(R.id.bindFilter).performClick();
        assertEquals(app().getString(R.string.deivce_is_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void removingTheDispenserUnbindsItAndOpensTheScanner() {
        String mac = signInWithDispenser("厨房");
        putUser(mac, 0, user("小明", 60, 2));
        MainActivity main = startMain();
        waitFor(() -> SGSession.getCurrentSession().getCurrentDevice().isStarted());

        // Removal asks in a support-library dialog that names the device. Confirming unbinds the
        // device, finishes the main screen and starts the scanner, and the saved session is
        // rewritten with no devices.
        main.findViewById(R.id.removeDevice).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否解除对厨房的绑定?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertTrue(followStarted() instanceof QCodeActivity);
        String saved = app().getSharedPreferences("water", Context.MODE_PRIVATE).getString("session", null);
        assertEquals(0, new Gson().fromJson(saved, SessionInfo.class).devices.length);
    }

    /** A new account signed up through the app, which then goes on from its start. */
    private static void signUp() {
        // Registers through SGSession rather than the screens. Once the code request completes,
        // the code sent to the mobile is read back from the account stub. The wait ends when a
        // current session exists, and an error in either callback throws AssertionError from that
        // callback.
        final String mobile = newMobile();
        SGSession.requestVerifyCode(mobile, false, new SGSession.requestVerifyCodeCallback() {
            @Override
            public void OnRequestCodeComplete() {
                SGSession.register(mobile, StubServers.account().lastCode(mobile, false), "secret1", app(),
                        new SGSession.CreateSessionCallback() {
                            @Override
                            public void onCreateSessionComplete(SGSession session) {
                            }

                            @Override
                            public void onCreateSessionError(String errorMsg) {
                                throw new AssertionError(errorMsg);
                            }
                        });
            }

            @Override
            public void OnRequestCodeError(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> SGSession.getCurrentSession() != null);
    }

    /**
     * Builds the start screen, which, with a saved session, starts the main screen; that screen is
     * followed and returned.
     */
    private static MainActivity startMain() {
        Robolectric.buildActivity(StartActivity.class).setup();
        return (MainActivity) followStarted();
    }

    /** The scan screen the app started, with its preview surface made, as Android would. */
    private static ActivityController<Activity> scanner() {
        // Every callback registered on the preview's fake holder is told the surface exists, in
        // registration order.
        ActivityController<Activity> scan = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(scan.get() instanceof QCodeActivity);
        SurfaceView view = scan.get().findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return scan;
    }

    /** The camera's next preview frame (640x480 NV21) shows a QR code of text. */
    private static void show(String text) throws WriterException {
        // Starts with no hints, so the writer picks its own mask. Each failed read then sets the
        // mask to the loop counter, so the retries use masks 0, 1, 2 and so on.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        for (int mask = 0; ; mask++) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, hints);
            // NV21 is a full luma plane followed by a half-size interleaved chroma plane: 640 ×
            // 480 × 3 / 2 = 460,800 bytes. Luma 255 makes the frame white, and chroma 128 keeps it
            // colourless.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            Arrays.fill(frame, 0, 640 * 480, (byte) 255);
            Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
            // The 240-pixel code is centred at x 200 to 439 and y 120 to 359, since (640 − 240) /
            // 2 = 200 and (480 − 240) / 2 = 120; set modules become black, luma 0.
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(120 + y) * 640 + 200 + x] = 0;
                    }
                }
            }
            // Each frame is decoded here first, so the app only ever receives frames that a reader
            // can decode.
            try {
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(frame, 640, 480, 0, 0, 640, 480, false))));
            } catch (ReaderException e) {
                // The reader misses about one code in 500 with the mask that the writer picks
                // (it finds a false finder pattern); such a code is drawn with another mask.
                hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
                continue;
            }
            // The frame goes to the preview callback of the camera the app opened, as a real
            // preview frame would.
            Shadow.<ShadowCamera>extract(ShadowOpenedCamera.opened).invokePreviewCallback(frame);
            return;
        }
    }

    private static AlertDialog nameDialog() {
        // The dialog must both exist and be showing, so a dismissed earlier dialog does not end
        // the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForToast(String text) {
        // Passes as soon as the most recent toast has this text; earlier toasts are not looked at.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Every child of the group must be a CheckBox; the result is the number that are checked, 0 to
     * the child count.
     */
    private static int checked(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            count += ((CheckBox) group.getChildAt(i)).isChecked() ? 1 : 0;
        }
        return count;
    }
}
