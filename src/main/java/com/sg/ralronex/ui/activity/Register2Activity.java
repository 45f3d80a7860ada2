/*
 * Second registration step: takes the mobile number and verification code from the launching
 * intent and collects a password twice. After checking both entries it calls SGSession.register,
 * and this screen closes when a session is created. The login button switches to LoginActivity
 * instead.
 */
package com.sg.ralronex.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.uitl.Tools;

public class Register2Activity extends AppCompatActivity implements View.OnClickListener {
    EditText password1_edit;
    EditText password2_edit;

    /**
     * Read from the "mobile" and "verify" extras in onCreate and passed unchanged to register;
     * null if the launching intent lacks them.
     */
    String mobile;
    String verify;
    /**
     * Writes the message into number_label, the same label the second helper uses, so only the
     * latest error shows. It then marks the first password edit and shakes password_panel.
     */
    private void showPassword1Error(String error_message)
    {
        TextView label = (TextView) findViewById(R.id.number_label);

        label.setText(error_message);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(0xffd0011b);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            password1_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }
        Animation animation= AnimationUtils.loadAnimation(this, R.anim.warning);
        findViewById(R.id.password_panel).startAnimation(animation);
    }
    /**
     * Same label as the first helper, but marks the confirmation edit and shakes password2_panel.
     */
    private void showPassword2Error(String error_message)
    {
        TextView label = (TextView) findViewById(R.id.number_label);

        label.setText(error_message);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(0xffd0011b);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            password2_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }
        Animation animation= AnimationUtils.loadAnimation(this, R.anim.warning);
        findViewById(R.id.password2_panel).startAnimation(animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        mobile = getIntent().getStringExtra("mobile");
        verify = getIntent().getStringExtra("verify");

        password1_edit = (EditText) findViewById(R.id.password_edit);
        password2_edit = (EditText) findViewById(R.id.password2_edit);

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
            {
                final Intent intent = new Intent(this, LoginActivity.class);
                // The extra marks the launch as coming from registration, and this step finishes
                // so it is not left on the back stack.
                intent.putExtra("isRegister", true);
                startActivity(intent);
                finish();
            }
                break;
            case R.id.register_button:
                final String pass1 = password1_edit.getText().toString();


                String pass2 = password2_edit.getText().toString();
                // The first password must be 1 to 16 characters: 16 passes and 17 is rejected.
                // This check runs before the match check, so an over-long matching pair gets this
                // error.
                if (pass1.equals("") || pass1.length() > 16 ) {
                    showPassword1Error(getString(R.string.invalid_password));
                    break;
                }
                // Compared exactly, with no trimming, so "abc" and "abc " do not match.
                if (!pass1.equals(pass2)) {
                    showPassword2Error(getString(R.string.invalid_password2));
                    break;
                }

                final Dialog dialog = Tools.createLoadingDialog(this, "");
                dialog.show();
                // Only pass1 is sent, since it equals pass2 by now. Both callbacks dismiss the
                // loading dialog, and a failure shows the server message as a long toast.
                SGSession.register(mobile, verify, pass1, this, new SGSession.CreateSessionCallback() {
                    @Override
                    public void onCreateSessionComplete(SGSession session) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onCreateSessionError(String errorMsg) {
                        dialog.dismiss();
                        Toast toast = Toast.makeText(Register2Activity.this, errorMsg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                break;
        }
    }
}
