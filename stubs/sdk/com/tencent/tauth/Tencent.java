// Stand-in for the QQ sign-in SDK (com.tencent.tauth), which no registry serves. A sign-in service
// is not rebuilt: login asks the QQ app for an authorisation by intent, and the answer that comes
// back through the activity result is handed to the listener as the SDK's JSON.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ未安装", null));
            return -1;
        }
        return 0;
    }

    /**
     * Returns false for results of other requests. The QQ answer carries "openid" and
     * "access_token" as extras.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject response = new JSONObject();
            // Only openid and access_token are returned, while the real SDK's response also
            // carries fields such as ret and expires_in.
            response.put("openid", data.getStringExtra("openid"));
            response.put("access_token", data.getStringExtra("access_token"));
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
        return true;
    }
}
