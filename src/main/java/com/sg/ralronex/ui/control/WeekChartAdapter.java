/*
 * Shows one week of daily water volume for the current user of the current device. requestData
 * picks a statistic key from the user index and asks the device for daily volumes. The response is
 * handed back to this adapter's Handler thread, where onRequestComplete checks the key, keeps this
 * week's values, and rebuilds the data list. That list has one slot per weekday up to today,
 * Monday first, and the chart reads it through the ChartAdapter getters. requestData must run
 * first, and the list stays empty until the first matching response arrives.
 */
package com.sg.ralronex.ui.control;

import android.os.Handler;
import android.util.Log;

import com.sg.ralronex.SGSession;
import com.sg.ralronex.RalroNexDevice;
import com.sg.ralronex.uitl.ParamRunnable;

import java.util.ArrayList;
import java.util.Calendar;

import xzy.cloud.RequestCallback;
import xzy.cloud.StatisticResponse;
import xzy.cloud.StatisticValue;

public class WeekChartAdapter extends ChartAdapter {
    private final static String Tag = "WeekChartAdapter";

    /**
     * Created with no Looper argument, so it posts to the thread that built the adapter. Data
     * changes and update() therefore run on that thread and not on the callback thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void init() {
        super.init();
    }

    /**
     * Daily values with Monday at index 0. Its size equals the number of days of this week so far,
     * not always 7.
     */
    private final ArrayList<Integer> data = new ArrayList<>();

    @Override
    public int getMaxCount() {
        return 7;
    }

    @Override
    public String getPositionText(int position) {
        // Maps a Monday-first index to a Chinese weekday label. Any index outside 0..6 gets an
        // empty label.
        switch (position) {
            case 0:
                return "周一";
            case 1:
                return "周二";
            case 2:
                return "周三";
            case 3:
                return "周四";
            case 4:
                return "周五";
            case 5:
                return "周六";
            case 6:
                return "周日";
        }
        return "";
    }

    @Override
    public int count() {
        return data.size();
    }

    @Override
    public int getValue(int index) {
        return data.get(index);
    }

    @Override
    public int getRawMax() {
        // An empty list leaves the sentinel untouched, so it is reported as 0 rather than
        // Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int v : data) {
            if ( v > max ) {
                max = v;
            }
        }
        if (max == Integer.MIN_VALUE) {
            max = 0;
        }
        return max;
    }

    @Override
    public int getRawMin() {
        // As in getRawMax, an empty list yields 0 instead of Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        for (int v : data) {
            if ( v < min ) {
                min = v;
            }
        }
        if (min == Integer.MAX_VALUE) {
            min = 0;
        }
        return min;
    }

    @Override
    public int getMax() {
        // A fixed cap that the chart view clamps plotted values to.
        return 10000;
    }

    @Override
    public ViewMode getViewMode() {
        return ViewMode.Day;
    }

    /**
     * Set by requestData and compared in onRequestComplete, so a response for any other statistic
     * is dropped.
     */
    private String requestKey;
    private void onRequestComplete(StatisticResponse resp) {
        // Ignores responses whose statistic name differs from the last requested key, for example
        // a late reply after the current user changed.
        if ( !resp.getStatistic().name.equals(requestKey) ) {
            return;
        }
        ArrayList<StatisticValue> values = new ArrayList<>();
        // Builds midnight on this week's Monday, with weeks counted from Monday. Anything earlier
        // belongs to a previous week.
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        monday.set(Calendar.DAY_OF_WEEK, monday.getFirstDayOfWeek());
        long mondayMs = monday.getTime().getTime();

        // Only the first seven values at or after Monday are kept. This assumes the response lists
        // them in time order.
        for (StatisticValue value : resp.getValues()) {
            if ( value.getTime().getTime() < mondayMs ) {
                continue;
            }
            values.add(value);
            if (values.size() >= 7) {
                break;
            }
        }

        Calendar today = Calendar.getInstance();
        today.setFirstDayOfWeek(Calendar.MONDAY);


        data.clear();

        // Converts Calendar's Sunday=1..Saturday=7 into days elapsed this week, counted from
        // Monday. For example, Wednesday (4) becomes 3 and Sunday becomes 7.
        int dayCount = today.get(Calendar.DAY_OF_WEEK);
        if ( dayCount == Calendar.SUNDAY ) {
            dayCount = 7;
        } else {
            --dayCount;
        }

        // Prefills a zero for each elapsed day, so days with no record plot as 0. On a Wednesday
        // the list is [0,0,0].
        for ( int i = 0; i < dayCount; ++i ) {
            data.add(0);
        }

        for (StatisticValue value : values) {
            Calendar cal = Calendar.getInstance();

            cal.setTime(value.getTime());
            // map to a Monday-first index: Monday = 0 ... Sunday = 6
            int dayIndex = cal.get(Calendar.DAY_OF_WEEK);
            // Tuesday (3) maps to index 1 and Sunday maps to 6. The value then overwrites that
            // day's zero, truncated to int.
            if ( dayIndex == Calendar.SUNDAY ) {
                dayIndex = 6;
            } else {
                dayIndex = dayIndex - 2;
            }
            data.set(dayIndex, (int)value.value());
        }
        update();
    }

    public void requestData() {
        // The current user index chooses one of four per-user day keys. Any other index falls back
        // to the first user's key.
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        String key;
        switch (device.getCurrentUserIndex()) {
            case 0:
            default:
                key = RalroNexDevice.User1_Day;
                break;
            case 1:
                key = RalroNexDevice.User2_Day;
                break;
            case 2:
                key = RalroNexDevice.User3_Day;
                break;
            case 3:
                key = RalroNexDevice.User4_Day;
                break;
        }
        requestKey = key;
        device.loadUserDayVolume(
            device.getCurrentUserIndex(),
            new RequestCallback<StatisticResponse>() {
                @Override
                public void onComplete(final StatisticResponse resp) {
                    // The response travels inside a ParamRunnable so the posted run() can reach it
                    // on the handler thread.
                    handler.post(new ParamRunnable(resp) {
                        @Override
                        public void run() {
                            onRequestComplete((StatisticResponse) getParam()[0]);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    // On failure only a log line is written, and the previous data stays in place.
                    Log.e(Tag, "statistics error");
                }
            }
        );
    }
}
