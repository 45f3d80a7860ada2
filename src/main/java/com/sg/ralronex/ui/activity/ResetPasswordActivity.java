/*
 * Runs the first step of a password reset: it verifies a mobile number with an SMS code, then
 * passes both to ResetPassword2Activity. The flow mirrors RegisterActivity, and its SGSession
 * calls carry true where the registration screen passes false. onClick validates the input, shows
 * a loading dialog, and calls SGSession. The callbacks then dismiss the dialog and either move on,
 * start the resend cooldown, or show the error on a field. The timer field stays non-null during
 * the 60-second cooldown, which blocks further requests until onFinish clears it.
 */
package com.sg.ralronex.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.uitl.Tools;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener{
    EditText number_edit;
    EditText code_edit;
    Button verify_button;

    /**
     * Non-null only between a successful code request and the end of its countdown; the verify
     * branch checks it before doing anything.
     */
    CountDownTimer timer = null;

    /**
     * Flags the number input: the message goes into number_label, the field background changes
     * only on API 21+, where getDrawable(int) is available, and the number panel plays the warning
     * animation.
     */
    private void showNumberError(String message)
    {
        TextView label = (TextView)findViewById(R.id.number_label);
        label.setText(message);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(0xffd0011b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            number_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }

        Animation warningAnim = AnimationUtils.loadAnimation(this,R.anim.warning);
        View v = findViewById(R.id.number_panel);
        v.startAnimation(warningAnim);
    }

    /**
     * Flags the code input the same way, using code_label, code_edit and code_panel; request
     * errors from the server are shown through it too.
     */
    private void showCodeError(String message)
    {
        TextView label = (TextView) findViewById(R.id.code_label);
        label.setVisibility(View.VISIBLE);
        label.setText(message);
        label.setTextColor(0xffd0011b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            code_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }

        Animation warningAnim = AnimationUtils.loadAnimation(this,R.anim.warning);
        View v = findViewById(R.id.code_panel);
        v.startAnimation(warningAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        number_edit = (EditText)findViewById(R.id.number_edit);
        code_edit = (EditText)findViewById(R.id.code_edit);
        number_edit.setFocusable(true);

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);

        verify_button = (Button)findViewById(R.id.verifyCode_button);
        verify_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.login_button:
                // isRegister=true goes to LoginActivity here as well, and finish() removes this
                // screen from the back stack.
                Intent intent = new Intent(this,LoginActivity.class);
                intent.putExtra("isRegister",true);
                startActivity(intent);
                finish();
                break;
            case R.id.verifyCode_button:
                // Repeated clicks during the cooldown fall through to break without sending
                // another request.
                if (timer == null) {
                    final String mobile = number_edit.getText().toString();
                    // A number that fails Tools.checkMobile is rejected locally, and no request is
                    // sent.
                    if (!Tools.checkMobile(mobile)) {
                        showNumberError(getString(R.string.invalid_mobile));
                        number_edit.setFocusable(true);
                        break;
                    }
                    final Dialog dialog = Tools.createLoadingDialog(this, "");dialog.show();
                    // The true flag is what sets this request apart from the registration screen's
                    // call.
                    SGSession.requestVerifyCode(mobile, true, new SGSession.requestVerifyCodeCallback() {
                        @Override
                        public void OnRequestCodeComplete() {
                            dialog.dismiss();
                            // The button is disabled only once a code has been sent; if the
                            // request fails, it stays usable.
                            verify_button.setEnabled(false);
                            // The 60-second countdown ticks each second. The text comes from
                            // count, not from millisUntilFinished, so the first tick reads 59 and
                            // each tick after that is one lower.
                            timer = new CountDownTimer(60 * 1000, 1000) {
                                int count = 59;

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    verify_button.setText(String.valueOf(count));
                                    count--;
                                }

                                @Override
                                public void onFinish() {
                                    verify_button.setText(getString(R.string.get_verify_code));
                                    // Resetting timer to null lets the verify branch accept the
                                    // next click.
                                    timer = null;
                                    verify_button.setEnabled(true);
                                }
                            };
                            timer.start();
                        }

                        @Override
                        public void OnRequestCodeError(String message) {
                            showCodeError(message);
                            dialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.next_button:
            {
                String mobile = number_edit.getText().toString();
                String verify = code_edit.getText().toString();
                // Number validity is checked before the code, so one tap reports at most one field
                // error. An empty code is the only code error caught here; anything else is judged
                // by the server.
                if (!Tools.checkMobile(mobile))
                {
                    showNumberError(getString(R.string.invalid_mobile));
                    number_edit.setFocusable(true);
                    break;
                }
                else if (verify.equals(""))
                {
                    showCodeError(getString(R.string.invalid_password));
                    code_edit.setFocusable(true);
                    break;
                }
                final Dialog dialog = Tools.createLoadingDialog(this,"");dialog.show();
                // When the check succeeds, the number and code go to ResetPassword2Activity under
                // the keys it reads, "mobile" and "verify", and this screen stays open beneath it.
                SGSession.checkVerifyCode(mobile, verify, true, new SGSession.checkVerifyCodeCallback() {
                    @Override
                    public void OnCheckVerifyCodeComplete() {
                        dialog.dismiss();
                        Intent intent = new Intent(ResetPasswordActivity.this, ResetPassword2Activity.class);
                        // These values are taken from the fields at callback time, not from the
                        // mobile and verify locals checked before the request.
                        String _mobile = number_edit.getText().toString();
                        String _verify = code_edit.getText().toString();
                        intent.putExtra("mobile",_mobile);
                        intent.putExtra("verify",_verify);
                        startActivity(intent);
                    }

                    @Override
                    public void OnCheckVerifyCodeError(final String message) {
                        dialog.dismiss();
                        // messages about the verification code go to the code field
                        if (message.indexOf("验证码") >= 0)
                        {
                            showCodeError(message);
                        }
                        else
                        {
                            showNumberError(message);
                        }
                    }
                });
            }
            break;
        }
    }
}
