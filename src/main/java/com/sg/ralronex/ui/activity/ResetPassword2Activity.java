/*
 * Second step of a password reset: it takes the mobile and verify extras sent by
 * ResetPasswordActivity, checks the two new password entries, and submits them with
 * SGSession.updatePassword. onCreate reads the extras and binds the fields, and onClick does the
 * rest. On success the callback returns to LoginActivity and finishes this screen; on failure it
 * shows the server message as a toast.
 */
package com.sg.ralronex.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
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

public class ResetPassword2Activity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Copied from the launching intent in onCreate, and null if that extra is absent. This value
     * and verify are passed unchanged to updatePassword.
     */
    String mobile;
    String verify;
    EditText password1_edit;
    EditText password2_edit;

    /**
     * Both error helpers write to the same number_label, so a later message replaces an earlier
     * one. They differ only in which field background changes and which panel plays the warning
     * animation.
     */
    private void showPassword1Error(String message)
    {
        TextView label = (TextView)findViewById(R.id.number_label);
        label.setText(message);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(0xffd0011b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            password1_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }

        Animation warningAnim = AnimationUtils.loadAnimation(this,R.anim.warning);
        View v = findViewById(R.id.password_panel);
        v.startAnimation(warningAnim);
    }

    private void showPassword2Error(String message)
    {
        TextView label = (TextView)findViewById(R.id.number_label);
        label.setText(message);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(0xffd0011b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            password2_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }

        Animation warningAnim = AnimationUtils.loadAnimation(this,R.anim.warning);
        View v = findViewById(R.id.password2_panel);
        v.startAnimation(warningAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password2);
        mobile = getIntent().getStringExtra("mobile");
        verify = getIntent().getStringExtra("verify");

        password1_edit = (EditText)findViewById(R.id.password_edit);
        password2_edit = (EditText)findViewById(R.id.password2_edit);

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.modify_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.login_button:
                // Leaving for login sends the same isRegister=true extra as the success path and
                // finishes this screen.
                Intent intent = new Intent(this,LoginActivity.class);
                intent.putExtra("isRegister",true);
                startActivity(intent);
                finish();
                break;
            case R.id.modify_button:
            {
                String password1 = password1_edit.getText().toString();
                String password2 = password2_edit.getText().toString();
                // Accepts 1 to 16 characters: an empty entry fails, 17 characters fail, and
                // exactly 16 pass. The match with the second entry is checked only after this
                // passes.
                if (password1.equals("") || password1.length() > 16)
                {
                    showPassword1Error(getString(R.string.invalid_password));
                    break;
                }
                else if (!password1.equals(password2))
                {
                    showPassword2Error(getString(R.string.invalid_password2));
                    break;
                }
                final Dialog dialog = Tools.createLoadingDialog(this,"");dialog.show();
                // Both callbacks dismiss the loading dialog, so it closes on either outcome.
                SGSession.updatePassword(mobile,verify,password1, this, new SGSession.ResetPasswordCallback() {
                    @Override
                    public void onResetComplete() {
                        dialog.dismiss();
                        Intent intent = new Intent(ResetPassword2Activity.this,LoginActivity.class);
                        intent.putExtra("isRegister",true);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onResetError(String message) {
                        dialog.dismiss();
                        // Errors leave both fields as typed, so the user can fix them and tap
                        // modify again.
                        Toast toast = Toast.makeText(ResetPassword2Activity.this,message,Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
            break;
        }
    }
}
