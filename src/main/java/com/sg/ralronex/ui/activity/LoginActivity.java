/*
 * Login screen offering three ways in: mobile number and password, WeChat, or QQ. Every button
 * goes through onClick. Typed input is checked on the device first, and a bad field gets a red
 * message, a warning background and a shake animation before any request is sent. For QQ, the
 * login call and onActivityResult share qqLoginlistener: the QQ SDK returns its result through
 * onActivityResult, and the listener then turns the openid and token into an SGSession. Each
 * SGSession success callback here finishes the activity; for WeChat this class only sends the
 * authorization request.
 */
package com.sg.ralronex.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sg.ralronex.ApplicationContext;
import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.uitl.Tools;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    EditText number_edit;
    EditText password_edit;

    // Receives the result of the QQ login and creates a session from it
    final IUiListener qqLoginlistener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            // Assumes the QQ response is a JSONObject; get throws JSONException when "openid" or
            // "access_token" is missing, which the catch below only prints, so the user stays on
            // this screen with no message.
            JSONObject jsonObject = (JSONObject)response;


            String openid = null;
            String access_token = null;
            try {
                openid = jsonObject.get("openid").toString();
                access_token = jsonObject.get("access_token").toString();

                // On success the login screen closes; on failure the server's message is shown as
                // a short toast and the screen stays open.
                SGSession.loginByQQ(openid, access_token, LoginActivity.this, new SGSession.CreateSessionCallback() {
                    @Override
                    public void onCreateSessionComplete(SGSession session) {
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void onCreateSessionError(String errorMsg) {
                        Toast toast = Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                Log.d("SG", response.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Marks the mobile field as invalid: the message goes into number_label in a fully opaque
     * colour, and the number panel plays the warning animation.
     */
    private void showNumberError(String error_message)
    {
        TextView label = (TextView) findViewById(R.id.number_label);

        label.setText(error_message);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(0xffd0011b);

        // Context.getDrawable(int) exists from API 21, so older devices skip the background change
        // but still get the label and the animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            number_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }
        Animation animation= AnimationUtils.loadAnimation(this, R.anim.warning);
        findViewById(R.id.number_panel).startAnimation(animation);
    }
    /**
     * Same marking for the password field; it also shows server login errors, so a failed login
     * appears under the password.
     */
    private void showPasswordError(String error_message)
    {
        TextView label = (TextView) findViewById(R.id.password_label);

        label.setVisibility(View.VISIBLE);
        label.setText(error_message);
        label.setTextColor(0xffd0011b);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            password_edit.setBackground(getDrawable(R.drawable.edit_warning_drawable));
        }
        Animation animation= AnimationUtils.loadAnimation(this, R.anim.warning);
        findViewById(R.id.password_panel).startAnimation(animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Both edits must be bound here before onClick or the error helpers run, since those use
        // them without null checks.
        number_edit = (EditText) findViewById(R.id.number_edit);
        password_edit = (EditText) findViewById(R.id.password_edit);

        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.resetPassword).setOnClickListener(this);
        findViewById(R.id.weixin).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginlistener);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                // Mobile is checked first, then the password; each failure breaks out of the
                // switch, so no request is sent until both pass.
                String mobile = number_edit.getText().toString();

                if (!Tools.checkMobile(mobile)) {
                    showNumberError(getString(R.string.invalid_mobile));
                    break;
                };
                String password = password_edit.getText().toString();
                // Only an empty password is rejected here; any other content is left to the server
                // to judge.
                if (password.equals("")) {
                    showPasswordError(getString(R.string.invalid_password));
                    break;
                }

                // The loading dialog stays up until either callback fires, and each callback
                // dismisses it before acting.
                final Dialog dialog = Tools.createLoadingDialog(this, "");
                dialog.show();
                SGSession.login(mobile, password, this, new SGSession.CreateSessionCallback() {
                    @Override
                    public void onCreateSessionComplete(SGSession session) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onCreateSessionError(String errorMsg) {
                        dialog.dismiss();
                        showPasswordError(errorMsg);
                    }
                });
                break;
            case R.id.register_button:
                Intent intent = new Intent(this, RegisterActivity.class);
                // The extra marks the launch as coming from login, and this activity finishes so
                // it is not left on the back stack.
                intent.putExtra("isLogin", true);
                startActivity(intent);
                finish();
                break;
            case R.id.resetPassword:
                // Reuses the intent variable declared in the register case; a switch body is one
                // scope in Java, so it is visible here.
                intent = new Intent(this, ResetPasswordActivity.class);
                intent.putExtra("isLogin", true);
                startActivity(intent);
                finish();
                break;
            case R.id.weixin:
                // Sends a WeChat authorization request asking for user info with state "sg_app";
                // no reply is handled in this class.
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "sg_app";
                ApplicationContext.getInstance().getWxAPI().sendReq(req);
                break;
            case R.id.qq:
                // Starts QQ login with scope "all"; the result returns through onActivityResult
                // into qqLoginlistener.
                ApplicationContext.getInstance().getTencentQQ().login(this, "all", qqLoginlistener);
                break;
        }
    }
}
