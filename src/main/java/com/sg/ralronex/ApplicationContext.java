/*
 * Keeps the single Application object in a static field for code that has no Context. At process
 * start it copies the cloud_url setting into XCloudDevice.host and creates the WeChat and QQ API
 * objects.
 */
package com.sg.ralronex;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import xzy.cloud.XCloudDevice;

/**
 * The app's process-wide state: the server settings of res/values/settings.xml and the WeChat and
 * QQ sign-in APIs.
 */
public class ApplicationContext extends Application {
    /**
     * Set in onCreate; getInstance returns null before that has run.
     */
    private static ApplicationContext instance;

    private IWXAPI wxAPI;
    private Tencent tencentQQ;

    public static ApplicationContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set before any activity starts, since Application.onCreate runs first in the process.
        XCloudDevice.host = getString(R.string.cloud_url);

        wxAPI = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        wxAPI.registerApp(getString(R.string.wx_app_id));
        tencentQQ = Tencent.createInstance(getString(R.string.qq_app_id), this);
    }

    public IWXAPI getWxAPI() {
        return wxAPI;
    }

    public Tencent getTencentQQ() {
        return tencentQQ;
    }
}
