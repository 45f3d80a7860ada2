/*
 * Starts the app the way a launcher would and prints what its first lasting screen shows. The
 * package manager's launch intent names the entry activity. Activities that finish straight away
 * are followed to the one they started. The view tree of the screen reached is then walked depth
 * first for its visible texts.
 */
package com.sg.ralronex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): starts the stand-in servers, runs the
 * launcher activity that the manifest names under Robolectric, follows it to the screen it opens
 * and prints that screen's texts.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = launch(launch).get();
        // An activity that finishes while starting hands over to the activity it started; the loop
        // ends at the first one that stays.
        while (activity.isFinishing()) {
            activity = followStarted();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in parentheses, which reads (null) when it has no
            // hint; other text views print their text, and empty results are skipped.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                // Views without an id print with no bracketed name before the text.
                String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                System.out.println("  " + (id.isEmpty() ? "" : "[" + id + "] ") + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
