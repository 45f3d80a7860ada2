/*
 * Stand-in for ZXing's Android client class FinishListener (the Android client is not served by a
 * registry). Written from how QCodeActivity uses it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the given activity when a dialog button is clicked or the dialog is cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activityToFinish.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activityToFinish.finish();
    }
}
