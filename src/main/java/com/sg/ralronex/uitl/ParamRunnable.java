/*
 * Wraps arguments for a Runnable whose run() reads them back through getParam().
 */
package com.sg.ralronex.uitl;

import java.util.Arrays;

public abstract class ParamRunnable implements Runnable{

    private Object[] param;

    public ParamRunnable(Object param) {
        this.param = new Object[]{param};
    }

    public ParamRunnable(Object... param) {
        // The array is copied, so later changes to the caller's array do not reach run().
        this.param = Arrays.copyOf(param, param.length);
    }

    protected Object[] getParam() {
        return param;
    }
}
