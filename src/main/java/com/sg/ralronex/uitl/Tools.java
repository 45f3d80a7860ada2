/*
 * Small UI helpers: a pattern check for mobile numbers and a factory for a blocking loading dialog
 * built from the app's own style and layout.
 */
package com.sg.ralronex.uitl;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.sg.ralronex.R;

public class Tools {
    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean checkMobile(String mobile) {
        // Null gives false instead of throwing; a second digit of 0 to 2, or any length other than
        // 11, fails the match.
        return mobile != null && mobile.matches("1[3-9][0-9]{9}");
    }

    /**
     * A spinner with the message under it, which the user cannot dismiss; the caller shows and
     * dismisses it.
     */
    public static Dialog createLoadingDialog(Context context, String message) {
        Dialog dialog = new Dialog(context, R.style.MessageDialog);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.loading_text)).setText(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
