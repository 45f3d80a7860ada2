/*
 * Receives callbacks from WeChat and turns an authorization reply into an app login. onCreate
 * passes the launching intent to the application's shared WeChat API object, which invokes onReq
 * or onResp on this activity. A SendAuth response hands its code to SGSession.loginByWX. Success
 * closes the activity, and failure shows the error message in a toast while the activity stays
 * open.
 */
package com.sg.ralronex.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.sg.ralronex.ApplicationContext;
import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // handleIntent dispatches the incoming intent to onReq or onResp of this activity.
        ApplicationContext.getInstance().getWxAPI().handleIntent(getIntent(), this);
        setContentView(R.layout.activity_wx);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    private void login(String result) {
        SGSession.loginByWX(result, this, new SGSession.CreateSessionCallback() {
            @Override
            public void onCreateSessionComplete(SGSession session) {
                // The activity closes only once a session exists.
                finish();
            }

            @Override
            public void onCreateSessionError(String msg) {
                Toast toast = Toast.makeText(WXEntryActivity.this, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only authorization responses are acted on. Other response types are ignored.
        if ( baseResp instanceof SendAuth.Resp ) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            login(resp.code);
        }
    }
}
