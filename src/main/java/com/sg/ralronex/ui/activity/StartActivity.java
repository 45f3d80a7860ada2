/*
 * Picks the first screen from the saved session in a single pass of onCreate and then closes
 * itself.
 */
package com.sg.ralronex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sg.ralronex.RalroNexService;
import com.sg.ralronex.SGSession;

/**
 * The launcher. It starts the reminder service, then routes: without a saved session to the
 * sign-in screen, with a session but no dispenser to the QR scan screen, else to the main screen.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, RalroNexService.class));

        SGSession session = SGSession.getCurrentSession();
        Intent intent;
        if (session == null) {
            intent = new Intent(this, LoginActivity.class);
        } else if (session.getCurrentDevice() == null) {
            intent = new Intent(this, QCodeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // finish takes the launcher off the back stack, so Back from the chosen screen does not
        // return here.
        finish();
    }
}
