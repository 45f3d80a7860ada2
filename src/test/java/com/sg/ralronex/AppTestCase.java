package com.sg.ralronex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.sg.ralronex.rest.DeviceInfo;
import com.sg.ralronex.rest.SessionInfo;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
     * otherwise keep the main looper busy.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void signOut() {
        SGSession session = SGSession.getCurrentSession();
        if (session != null) {
            session.kill();
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, created and shown as Android would. */
    protected static Activity followStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A session saved by an earlier run, of an account with one dispenser. */
    protected static void saveSession(String mac, String name) {
        DeviceInfo device = new DeviceInfo();
        device.MAC = mac;
        device.Name = name;
        SessionInfo info = new SessionInfo();
        info.sessionId = "s" + System.nanoTime();
        info.userId = "13800000000";
        info.devices = new DeviceInfo[]{device};
        app().getSharedPreferences("water", Context.MODE_PRIVATE).edit()
                .putString("session", new Gson().toJson(info)).commit();
    }
}
