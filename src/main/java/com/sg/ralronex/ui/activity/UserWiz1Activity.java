/*
 * Shows one wizard page whose next button opens UserWiz2Activity for a result and passes a
 * RESULT_OK back to its own caller.
 */
package com.sg.ralronex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;

/**
 * First wizard step. It passes the slot in "UserIndex" on to the next steps (the current user's
 * slot when the caller gives none) and finishes with RESULT_OK once they are done.
 */
public class UserWiz1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_wiz1);

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserWiz1Activity.this, UserWiz2Activity.class);
                // The default expression runs on every click, even when UserIndex is present, so
                // it reads the current session and device each time.
                intent.putExtra("UserIndex", getIntent().getIntExtra("UserIndex",
                        SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex()));
                // The request code is never checked in onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel from Back, leaves this page open so the user can go
        // on again.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
