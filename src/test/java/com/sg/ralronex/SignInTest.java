/*
 * Drives the app's sign-in, registration, password reset and sign-out screens under Robolectric
 * against the stub account and cloud servers, checking which screen comes next, which message
 * shows under which field and what session is saved. Each test starts from StartActivity, fills
 * fields and clicks buttons through the small helpers, and waits with waitFor for replies that
 * arrive asynchronously before it asserts. Screens reached by an intent are taken from the
 * application's started-intent queue: peekStarted looks at the next intent without removing it,
 * and follow waits for one before handing over to followStarted. assertSignedIn is the end check
 * shared by every sign-in path, and passCode runs the code step shared by registration and reset.
 */
package com.sg.ralronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.sg.ralronex.rest.SessionInfo;
import com.sg.ralronex.ui.activity.LoginActivity;
import com.sg.ralronex.ui.activity.QCodeActivity;
import com.sg.ralronex.ui.activity.Register2Activity;
import com.sg.ralronex.ui.activity.RegisterActivity;
import com.sg.ralronex.ui.activity.ResetPassword2Activity;
import com.sg.ralronex.ui.activity.ResetPasswordActivity;
import com.sg.ralronex.ui.activity.StartActivity;
import com.sg.ralronex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.fusesource.mqtt.client.FutureConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;
import xzy.cloud.XCloudDevice;

public class SignInTest extends AppTestCase {
    /**
     * The account server's refusal text for /login; the app is expected to show it, as sent, under
     * the password field.
     */
    private static final String WRONG_LOGIN = "手机号或密码错误";
    /**
     * The account server's refusal text for a code that does not match the last one it sent for
     * that mobile and purpose.
     */
    private static final String WRONG_CODE = "验证码错误";

    /**
     * The account is registered on the server beforehand, so only the login screen's own path is
     * under test; the login activity must finish once signed in.
     */
    @Test
    public void signInWithMobileAndPassword() {
        String mobile = newAccount("secret1");
        LoginActivity login = openLogin();
        signIn(login, mobile, "secret1");
        assertSignedIn(mobile);
        assertTrue(login.isFinishing());
    }

    /**
     * The QQ button must start the QQ authorisation for a result with Tencent's request code. The
     * reply is faked by handing the activity a result with openid and access_token extras, which
     * the stub SDK turns into the JSON response the app uses.
     */
    @Test
    public void signInWithQQ() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.qq).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_LOGIN, asked.requestCode);
        // The QQ request must also be the next plainly started intent; reading it here removes it
        // from that queue.
        assertSame(asked.intent, shadowOf(login).getNextStartedActivity());
        // The "o" prefix and a fresh mobile number give an openid no earlier test used; the saved
        // user id must be that openid with the "qq:" prefix.
        String openid = "o" + newMobile();
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("openid", openid).putExtra("access_token", "t1"));
        assertSignedIn("qq:" + openid);
        assertTrue(login.isFinishing());
    }

    /**
     * A refused WeChat authorisation must show a toast and leave no session and no started screen.
     * A second answer with ERR_OK and a code then signs in as "wx:" plus that code.
     * WXEntryActivity is built on its own, and the same response object is reused with its fields
     * changed.
     */
    @Test
    public void signInWithWeChat() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.weixin).performClick();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        entry.onResp(resp);
        // The toast text matches the account server's refusal for a sign-in that has no code, and
        // the wait covers it arriving only after a reply.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("授权失败，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(SGSession.getCurrentSession());
        assertNull(peekStarted());
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c" + newMobile();
        entry.onResp(resp);
        assertSignedIn("wx:" + resp.code);
        assertTrue(entry.isFinishing());
    }

    /**
     * Registration runs over two screens: passCode fetches and enters the code the stub server
     * recorded for registering, the screen it leads to must be Register2Activity, and setting the
     * password there signs the new mobile in.
     */
    @Test
    public void registerANewAccount() {
        String mobile = newMobile();
        openLogin().findViewById(R.id.register_button).performClick();
        Activity second = passCode(followStarted(), mobile, false);
        assertTrue(second instanceof Register2Activity);
        setPassword(second, R.id.register_button, "secret1", "secret1");
        assertSignedIn(mobile);
        assertTrue(second.isFinishing());
    }

    /**
     * After the reset, the app must come back to a login screen where the old password is refused
     * under the password field and the new one signs in.
     */
    @Test
    public void resetThePassword() {
        String mobile = newAccount("secret1");
        openLogin().findViewById(R.id.resetPassword).performClick();
        Activity second = passCode(followStarted(), mobile, true);
        assertTrue(second instanceof ResetPassword2Activity);
        setPassword(second, R.id.modify_button, "secret2", "secret2");
        // follow waits because the login screen is started only after an asynchronous reply.
        Activity login = follow();
        signIn(login, mobile, "secret1");
        // The latest dialog going away marks that the reply to the refused login has been handled,
        // so the error text can be read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(WRONG_LOGIN, text(login, R.id.password_label));
        signIn(login, mobile, "secret2");
        assertSignedIn(mobile);
    }

    /**
     * Once the dispenser has started and the shared MQTT connection is up, signing out from the
     * profile through its confirmation dialog must finish the profile, drop the session and close
     * that connection. It must also restart the app on a cleared task that goes StartActivity,
     * then LoginActivity.
     */
    @Test
    public void signOutFromTheProfile() throws Exception {
        signInWithDispenser("厨房");
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity main = followStarted();
        waitFor(() -> SGSession.getCurrentSession().getCurrentDevice().isStarted());
        // Taken before sign-out, because afterwards the test needs this same object to see it
        // disconnect.
        FutureConnection connection = liveConnection();
        waitFor(connection::isConnected);
        main.findViewById(R.id.user_panel).performClick();
        Activity profile = followStarted();
        profile.findViewById(R.id.logout_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);
        assertNull(SGSession.getCurrentSession());
        waitFor(() -> !connection.isConnected());
        // Only the CLEAR_TASK bit is compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, peekStarted().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(followStarted() instanceof StartActivity);
        assertTrue(followStarted() instanceof LoginActivity);
    }

    /**
     * Killing the session and destroying the main screen while the cloud is held back must crash
     * no thread. The dispenser must also end up not started once its delayed answer arrives.
     */
    @Test
    public void signOutWhileTheDispenserLoadsLeavesNoCrash() throws Exception {
        signInWithDispenser("书房");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions on any thread are collected instead of ending the run; the finally
        // block removes this handler again.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            RalroNexDevice device;
            // CloudServer.handle is synchronized on this same object, so every cloud request waits
            // until the block ends; the sign-out therefore lands before the dispenser's first
            // answer.
            synchronized (StubServers.cloud()) { // the cloud answers query.do once released
                Robolectric.buildActivity(StartActivity.class).setup();
                ActivityController<Activity> main = launch(peekStarted());
                device = SGSession.getCurrentSession().getCurrentDevice();
                SGSession.getCurrentSession().kill();
                main.pause().stop().destroy();
            }
            // An Online value shows that the held-back query.do answer has reached the device.
            waitFor(() -> device.getValue("Online") != null);
            // A short grace period lets work scheduled from that answer run, so a late start or
            // crash is caught by the asserts below.
            Thread.sleep(200);
            assertFalse(device.isStarted());
            // Arrays.asList() is empty, so any collected throwable fails the test and is listed in
            // the failure message.
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * The input checks come first: this number must be rejected under the number field, and an
     * empty password under the password field, without any dialog. Only after that is a real wrong
     * password refused by the server under the password field, with no screen started.
     */
    @Test
    public void signInShowsEachErrorUnderItsField() {
        LoginActivity login = openLogin();
        signIn(login, "12345678901", "secret1");
        assertEquals(str(R.string.invalid_mobile), text(login, R.id.number_label));
        // Only the number error must show; the password label stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.password_label).getVisibility());
        signIn(login, newMobile(), "");
        assertEquals(str(R.string.invalid_password), text(login, R.id.password_label));
        // No dialog has appeared so far, and the wait below needs the refused login to show one,
        // since getLatestDialog would otherwise return null.
        assertNull(ShadowDialog.getLatestDialog());

        signIn(login, newAccount("secret1"), "secret2");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(WRONG_LOGIN, text(login, R.id.password_label));
        assertNull(peekStarted());
    }

    /**
     * Both code screens are checked with "000000" for a fresh number that has no code sent. The
     * refusal must appear under the code field, the number label stays hidden and no next screen
     * starts.
     */
    @Test
    public void wrongCodeShowsUnderTheCodeField() {
        for (Class<? extends Activity> type : new Class[]{RegisterActivity.class, ResetPasswordActivity.class}) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            fillCode(screen, newMobile(), "000000");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(WRONG_CODE, text(screen, R.id.code_label));
            assertEquals(View.GONE, screen.findViewById(R.id.number_label).getVisibility());
            assertNull(peekStarted());
        }
    }

    /**
     * Both password screens are built directly with mobile and verify extras. Too long, mismatched
     * and empty passwords must be refused on the screen itself, under number_label and with no new
     * dialog. A valid password then reaches the server, which refuses the made-up code with a
     * toast while the screen stays open.
     */
    @Test
    public void passwordScreensRefuseBadPasswords() {
        // This is 17 characters; its substring(1) below, at 16 characters, is accepted locally.
        String tooLong = "abcdefghijklmnopq";
        for (Class<? extends Activity> type : new Class[]{Register2Activity.class, ResetPassword2Activity.class}) {
            Activity screen = Robolectric.buildActivity(type, new Intent()
                    .putExtra("mobile", newMobile()).putExtra("verify", "000000")).setup().get();
            int button = type == Register2Activity.class ? R.id.register_button : R.id.modify_button;
            // Comparing this count afterwards shows that the three local refusals opened no
            // dialog.
            int dialogs = ShadowDialog.getShownDialogs().size();
            setPassword(screen, button, tooLong, tooLong);
            assertEquals(str(R.string.invalid_password), text(screen, R.id.number_label));
            setPassword(screen, button, "secret1", "Secret1");
            assertEquals(str(R.string.invalid_password2), text(screen, R.id.number_label));
            setPassword(screen, button, "", "");
            assertEquals(str(R.string.invalid_password), text(screen, R.id.number_label));
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

            // The count is taken before the request, so the wait reacts to a new toast and not to
            // one left by the previous loop pass.
            int toasts = ShadowToast.shownToastCount();
            setPassword(screen, button, tooLong.substring(1), tooLong.substring(1));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(WRONG_CODE, ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
    }

    /**
     * A fresh StartActivity is expected to route straight to LoginActivity; the cast fails if it
     * starts anything else.
     */
    private static LoginActivity openLogin() {
        Robolectric.buildActivity(StartActivity.class).setup();
        return (LoginActivity) followStarted();
    }

    /**
     * Returns the next intent in the application's started-intent queue without removing it, or
     * null when the queue is empty.
     */
    private static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /**
     * For screens started after an asynchronous reply: it waits until an intent is queued and then
     * follows it.
     */
    private static Activity follow() {
        waitFor(() -> peekStarted() != null);
        return followStarted();
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both fields are set before the click so the click sees the new values; setText replaces any
     * earlier text on repeat calls.
     */
    private static void signIn(Activity login, String mobile, String password) {
        fill(login, R.id.number_edit, mobile);
        fill(login, R.id.password_edit, password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static void fillCode(Activity screen, String mobile, String code) {
        fill(screen, R.id.number_edit, mobile);
        fill(screen, R.id.code_edit, code);
        screen.findViewById(R.id.next_button).performClick();
    }

    /**
     * again goes into the confirmation field, so passing two different values tests the mismatch
     * check.
     */
    private static void setPassword(Activity screen, int button, String password, String again) {
        fill(screen, R.id.password_edit, password);
        fill(screen, R.id.password2_edit, again);
        screen.findViewById(button).performClick();
    }

    /** Asks for a code, enters the one the server "texted" and returns the password screen. */
    private static Activity passCode(Activity screen, String mobile, boolean reset) {
        fill(screen, R.id.number_edit, mobile);
        View verify = screen.findViewById(R.id.verifyCode_button);
        verify.performClick();
        // The button shows the countdown as its text, and "59" is its first value after an
        // accepted request.
        waitFor(() -> "59".equals(text(screen, R.id.verifyCode_button)));
        assertFalse(verify.isEnabled());
        // Advancing the main looper clock by one second must step the countdown to "58", which
        // shows the countdown runs on main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58", text(screen, R.id.verifyCode_button));
        // The code is read from the stub server's record for this mobile, and reset chooses
        // between the register key and the reset key.
        fillCode(screen, mobile, StubServers.account().lastCode(mobile, reset));
        return follow();
    }

    /** The app goes on from StartActivity, which routes an account without dispenser to the scan screen. */
    private static void assertSignedIn(String userId) {
        waitFor(() -> peekStarted() != null);
        // NEW_TASK and CLEAR_TASK must both be set, so the signed-in app starts on a fresh task;
        // the mask ignores other flags.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, peekStarted().getFlags() & flags);
        assertTrue(followStarted() instanceof StartActivity);
        assertTrue(followStarted() instanceof QCodeActivity);
        // The session is read back as SessionInfo JSON from the "session" entry in the "water"
        // preferences; a missing entry leaves saved null and fails below.
        SessionInfo saved = new Gson().fromJson(app().getSharedPreferences("water", Context.MODE_PRIVATE)
                .getString("session", null), SessionInfo.class);
        assertEquals(userId, saved.userId);
        assertFalse(saved.sessionId.isEmpty());
    }

    /** An account registered on the account server; returns its mobile number. */
    private static String newAccount(String password) {
        String mobile = newMobile();
        register(mobile, password);
        return mobile;
    }

    /** The MQTT connection that carries every dispenser's live values. */
    private static FutureConnection liveConnection() throws Exception {
        // Reads XCloudDevice's private static realMessage field and then its connection field by
        // reflection; if either field is renamed, NoSuchFieldException fails the calling test.
        Field shared = XCloudDevice.class.getDeclaredField("realMessage");
        shared.setAccessible(true);
        // get(null) works here because realMessage is a static field.
        Object realMessage = shared.get(null);
        Field connection = realMessage.getClass().getDeclaredField("connection");
        connection.setAccessible(true);
        return (FutureConnection) connection.get(realMessage);
    }
}
