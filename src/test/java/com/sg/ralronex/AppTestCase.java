/*
 * Base for the app's Robolectric tests. It starts StubServers once per class, pauses frames and
 * sets the clock before each test, and kills any session after it. Subclasses prepare accounts,
 * dispensers and profiles directly over HTTP with register, signInWithDispenser and putUser. They
 * then start activities with launch or followStarted and poll with waitFor. A session saved by
 * signInWithDispenser must exist before the start activity is built, because the app finds it
 * there when it launches.
 */
package com.sg.ralronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sg.ralronex.rest.DeviceInfo;
import com.sg.ralronex.rest.SessionInfo;
import com.sg.ralronex.rest.UserInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.Random;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.StubServers;

/**
 * Runs the app under Robolectric against the stand-in servers of stubs/. The servers answer on
 * their own threads, so tests wait for a result while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    /**
     * Frames come only as the clock advances: the halo behind the ring pulses forever, which would
     * otherwise keep the main looper busy. The framework's clock is set to the real time, which
     * the servers and DateUtils.isToday go by.
     */
    @Before
    public void pauseFramesAtRealTime() {
        ShadowChoreographer.setPaused(true);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void signOut() {
        // Runs after every test so the next one starts with no current session; a test that never
        // signed in leaves it null.
        SGSession session = SGSession.getCurrentSession();
        if (session != null) {
            session.kill();
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper a frame at a time (what is posted after a view changed waits for the
     * next frame) until the condition holds; at least one frame.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall time, not the framework clock, because the servers answer in real
        // time; no single wait may take more than ten seconds.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives the server and client threads time to answer before the looper runs
            // again. Each pass advances the framework clock by one 16 ms frame, so animations move
            // only as far as the waiting lasts.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity the intent names, created and shown as Android would. */
    @SuppressWarnings("unchecked")
    protected static ActivityController<Activity> launch(Intent intent) {
        try {
            // The intent must name a component. The class is looked up by that name, so any
            // activity the app starts can be launched from its recorded intent.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the app started last, created and shown as Android would. */
    protected static Activity followStarted() {
        // The intent is taken off Robolectric's record of started activities, so a second call
        // follows a different start; an empty record fails the test.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return launch(intent).get();
    }

    private static JsonObject post(String url, JsonObject body) {
        try {
            // A new client is made for each call and the request runs synchronously on the test
            // thread; any status other than 200 fails, with the server's answer as the message.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()).execute();
            String text = response.body().string();
            assertEquals(text, 200, response.code());
            // The answer must be a JSON object.
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static String newMobile() {
        // Eight random digits from 10000000 to 99999999 after 139 give 11 digits that
        // Tools.checkMobile accepts; collisions are unlikely, so each test gets a fresh account.
        return "139" + (10000000 + new Random().nextInt(90000000));
    }

    /** An account registered on the account server with the code it "texted". */
    protected static SessionInfo register(String mobile, String password) {
        // The server address comes from the app's own resources, so the tests reach the same
        // server the app uses.
        String account = app().getString(R.string.account_url);
        JsonObject request = new JsonObject();
        request.addProperty("mobile", mobile);
        request.addProperty("reset", false);
        // Asks for a code to be sent; the account stub keeps it, and lastCode reads it back with
        // the same reset flag.
        post(account + "/verifyCode", request);
        // The same object is sent again with code and password added, so register receives mobile,
        // reset, code and password.
        request.addProperty("code", StubServers.account().lastCode(mobile, false));
        request.addProperty("password", password);
        return new Gson().fromJson(post(account + "/register", request), SessionInfo.class);
    }

    /**
     * A session saved by an earlier run: a new account, registered on the account server, with a
     * new dispenser of the cloud bound to it. Returns the dispenser's MAC.
     */
    protected static String signInWithDispenser(String name) {
        String account = app().getString(R.string.account_url);
        SessionInfo info = register(newMobile(), "secret1");

        // A new dispenser's QR text is its MAC and verification code joined by a slash; both parts
        // go to bindDevice.
        String[] qr = StubServers.cloud().newDispenser().split("/");
        JsonObject request = new JsonObject();
        request.addProperty("sessionId", info.sessionId);
        request.addProperty("mac", qr[0]);
        request.addProperty("vcode", qr[1]);
        request.addProperty("name", name);
        // The bound device replaces the device list from the register answer, so the saved session
        // holds exactly this dispenser.
        info.devices = new DeviceInfo[]{new Gson().fromJson(post(account + "/bindDevice", request), DeviceInfo.class)};
        // commit writes synchronously, so the app finds the session as soon as an activity is
        // launched.
        app().getSharedPreferences("water", Context.MODE_PRIVATE).edit()
                .putString("session", new Gson().toJson(info)).commit();
        return qr[0];
    }

    /** Writes a profile into a user slot (0 to 3) of the dispenser, as the wizard would. */
    protected static void putUser(String mac, int index, UserInfo user) {
        JsonObject request = new JsonObject();
        request.addProperty("deviceId", mac);
        request.addProperty("deviceType", "Water");
        // Slot index 0 to 3 maps to keys User1 to User4.
        request.addProperty("key", "User" + (index + 1));
        // The profile is sent as a JSON string inside the request.
        request.addProperty("value", new Gson().toJson(user));
        post(app().getString(R.string.cloud_url) + "/setter.do", request);
    }

    /**
     * Every field except nick, weight and q6 is fixed; those three are the ones the screen tests
     * vary to change the goal and label.
     */
    protected static UserInfo user(String nick, float weight, int q6) {
        UserInfo user = new UserInfo();
        user.Nick = nick;
        user.sex = 1;
        user.age = 30;
        user.height = 170;
        user.weight = weight;
        user.q1 = user.q2 = user.q3 = user.q4 = user.q5 = 2;
        user.q6 = q6;
        user.q6ext = new String[0];
        return user;
    }
}
