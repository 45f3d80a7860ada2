/*
 * Converts density-independent sizes to whole pixels for a context's display, reading only the
 * display density.
 */
package com.sg.ralronex.uitl;

import android.content.Context;

public class Screen {
    /**
     * Converts dp to whole pixels with the display density, rounding to nearest, e.g. 5 dp at
     * density 3 gives 15.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
