/*
 * Checks where the start screen leads. With no saved session it starts the service and the sign-in
 * screen. With a saved session and a bound dispenser it starts the main screen, and the device
 * then starts.
 */
package com.sg.ralronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sg.ralronex.ui.activity.LoginActivity;
import com.sg.ralronex.ui.activity.MainActivity;
import com.sg.ralronex.ui.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestCase {

    @Test
    public void withoutSessionTheSignInScreenShows() {
        // The start screen finishes during setup, after starting RalroNexService and then the
        // sign-in activity.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(RalroNexService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(followStarted() instanceof LoginActivity);
    }

    @Test
    public void withSavedSessionTheMainScreenShows() {
        // The session is saved before the start screen is built, so the app finds it on launch.
        signInWithDispenser("厨房");
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity main = followStarted();
        assertTrue(main instanceof MainActivity);
        // The saved dispenser must also load until its device reports started, not merely the main
        // screen appear.
        waitFor(() -> SGSession.getCurrentSession().getCurrentDevice().isStarted());
    }
}
