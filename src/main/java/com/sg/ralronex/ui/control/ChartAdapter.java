/*
 * Abstract data source for a chart. Subclasses supply the view mode, point values, raw bounds and
 * axis maximum. This base supplies default axis labels and point counts per mode, and forwards
 * update() to one registered listener. viewDate starts at the construction time and decides which
 * month's length sets the Month point count.
 */
package com.sg.ralronex.ui.control;

import java.util.Calendar;
import java.util.Date;

public abstract class ChartAdapter {
    public enum ViewMode {
        Day,
        Week,
        Month,
        Custom
    }

    public interface AdapterListener {
        void onUpdate(ChartAdapter adapter);
    }
    private AdapterListener adapterListener;

    private Date viewDate = new Date();

    /**
     * init() runs inside this constructor, before subclass field initializers, so overrides must
     * not depend on their own fields.
     */
    public ChartAdapter() {
        init();
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    protected void init() {

    }

    public abstract ViewMode getViewMode();

    /**
     * Day labels are zero-based and Week and Month labels one-based, so position 0 reads 0 in Day
     * and 1 in Week. Custom falls through and returns an empty string.
     */
    public String getPositionText(int position) {
        String text = "";
        switch (getViewMode()) {
            case Day:
                text = String.valueOf(position);
                break;
            case Week:
                text = String.valueOf(position + 1);
                break;
            case Month:
                text = String.valueOf(position + 1);
                break;
        }
        return text;
    }

    public void update() {
        // With no listener set, update() does nothing.
        if (adapterListener != null) {
            adapterListener.onUpdate(this);
        }
    }

    public abstract int count();

    public abstract int getValue(int index);

    public abstract int getRawMax();

    public abstract int getRawMin();

    //用于固定坐标轴的最大和最小值
    public abstract int getMax();

    public int getMin() {
        return 0;
    }

    /**
     * Month counts the days in viewDate's month, for example 29 for a February in a leap year.
     * Custom keeps 1.
     */
    public int getMaxCount() {
        int count = 1;
        switch (getViewMode()) {
            case Day:
                count = 24;
                break;
            case Week:
                count = 7;
                break;
            case Month:
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(viewDate);
                count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
        }
        return count;
    }

    public Date getViewDate() {
        return viewDate;
    }

    public void setViewDate(Date viewDate) {
        this.viewDate = viewDate;
    }
}
