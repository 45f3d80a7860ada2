/*
 * Builds today's drinking-volume series for the day chart. requestData picks the current user's
 * 30-minute statistic key, starts the load, and posts the reply to this adapter's Handler.
 * onRequestComplete then sums today's readings into nine time slots, keeps the slots up to now
 * plus the next one, and calls update(). requestKey is shared between the two so that replies for
 * another statistic are ignored. count, getValue and the bounds all read the kept slots, and the
 * fixed labels and nine-point count match the slot ends.
 */
package com.sg.ralronex.ui.control;

import android.os.Handler;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.sg.ralronex.SGSession;
import com.sg.ralronex.RalroNexDevice;
import com.sg.ralronex.uitl.ParamRunnable;

import java.util.ArrayList;
import java.util.Calendar;

import xzy.cloud.RequestCallback;
import xzy.cloud.StatisticResponse;
import xzy.cloud.StatisticValue;

public class DayChartAdapter extends ChartAdapter {
    private final ArrayList<Integer> data = new ArrayList<>();

    private static final String Tag = "DayChartAdapter";
    private Handler handler = new Handler();

    /**
     * Keys are slot end times in minutes after midnight. Each value accumulates readings from the
     * previous key up to just before its own key, and readings before 07:00 go into the 420 slot.
     */
    private static final ArrayMap<Integer, Integer> initTimeTable() {
        ArrayMap<Integer, Integer> timeTable = new ArrayMap<>();
        timeTable.put(420, 0);  //07:00
        timeTable.put(600, 0);  //10:00
        timeTable.put(690, 0);  //11:30
        timeTable.put(780, 0);  //13:00
        timeTable.put(900, 0);  //15:00
        timeTable.put(1020, 0); //17:00
        timeTable.put(1140, 0); //19:00
        timeTable.put(1290, 0); //21:30
        timeTable.put(1440, 0); //00:00
        return timeTable;
    }

    @Override
    protected void init() {
        super.init();
    }

    private void onRequestComplete(StatisticResponse response) {
        // A reply whose statistic name differs from the latest requestKey is dropped, for example
        // a late reply to an earlier request made with another key.
        if (response.getStatistic().name.equals(requestKey)) {

            ArrayList<StatisticValue> todayValues = new ArrayList<>();
            for (StatisticValue value : response.getValues()) {
                // Readings not dated on the device's current day are discarded before bucketing.
                if (DateUtils.isToday(value.getTime().getTime())) {
                    todayValues.add(value);
                }
            }

            // 填充数据
            Calendar calendar = Calendar.getInstance();
            ArrayMap<Integer, Integer> timeTable = initTimeTable();
            if (todayValues.size() > 0) {
                for (StatisticValue value : todayValues) {
                    calendar.setTime(value.getTime());
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int min = calendar.get(Calendar.MINUTE);
                    // For example, a reading at 12:15 gives t = 735, which is not below 420, 600
                    // or 690 but is below 780, so it adds to the 13:00 slot. A reading at exactly
                    // 10:00 (600) lands in the 11:30 slot.
                    int t = hour * 60 + min;

                    // This relies on ArrayMap keeping Integer keys ordered by hash, which for
                    // Integer is the value, so the first key above t is the slot's end.
                    for (Integer key : timeTable.keySet()) {
                        if (t < key) {
                            // value() is truncated to int before summing.
                            Integer v = timeTable.get(key) + ((int) value.value());
                            timeTable.put(key, v);
                            break;
                        }
                    }
                }


            }
            data.clear();
            Calendar timeNow = Calendar.getInstance();
            boolean isAdd = false;
            // Keeps every slot whose end has passed plus the first slot not yet ended. At 12:15
            // that is 420, 600, 690 and 780, giving four points. Before 07:00 no key is below now,
            // so isAdd stays false and data ends empty.
            for (Integer key : timeTable.keySet()) {
                if (key < (timeNow.get(Calendar.HOUR_OF_DAY) * 60 + timeNow.get(Calendar.MINUTE))) {
                    data.add(timeTable.get(key));
                    isAdd = true;
                } else {
                    if (isAdd) {
                        data.add(timeTable.get(key));
                        break;
                    }
                }
            }

            update();
        }
    }

    private String requestKey = null;

    /**
     * User indexes outside 0 to 3 keep the first user's key. The load itself is keyed by the
     * index, while requestKey only filters the reply.
     */
    public void requestData() {
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        String key = RalroNexDevice.User1_30Min;
        switch (device.getCurrentUserIndex()) {
            case 0:
                key = RalroNexDevice.User1_30Min;
                break;

            case 1:
                key = RalroNexDevice.User2_30Min;
                break;
            case 2:
                key = RalroNexDevice.User3_30Min;
                break;
            case 3:
                key = RalroNexDevice.User4_30Min;
                break;
        }
        requestKey = key;
        device.loadUser30MinVolume(device.getCurrentUserIndex(),
                        new RequestCallback<StatisticResponse>() {
                            @Override
                            public void onComplete(final StatisticResponse response) {
                                // The reply is carried into the Runnable and run on the Handler's
                                // looper thread, so data changes and update() happen there rather
                                // than on the callback's thread.
                                handler.post(new ParamRunnable(response) {
                                    @Override
                                    public void run() {
                                        StatisticResponse response = (StatisticResponse) getParam()[0];
                                        onRequestComplete(response);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // On failure only a log line is written, and data and listeners
                                // keep their previous state.
                                Log.e(Tag, "statistics error");
                            }
                        });
    }

    @Override
    public int getMaxCount() {
        // Fixed to the nine slots of the time table instead of the base's 24 hourly points.
        return 9;
    }

    @Override
    public String getPositionText(int position) {
        String text = "";
        switch (position) {
            case 0:
                text = "7:00";
                break;
            case 1:
                text = "10:00";
                break;
            case 2:
                text = "11:30";
                break;
            case 3:
                text = "13:00";
                break;
            case 4:
                text = "15:00";
                break;
            case 5:
                text = "17:00";
                break;
            case 6:
                text = "19:00";
                break;
            case 7:
                text = "21:30";
                break;
            default:
                text = "00:00";
                break;
        }
        return text;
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
        int maxValue = Integer.MIN_VALUE;
        for (int v : data) {
            if (v > maxValue) {
                maxValue = v;
            }
        }

        //没有数据时给图表指定一个值
        if (maxValue == Integer.MIN_VALUE) {
            maxValue = 0;
        }
        return maxValue;
    }

    @Override
    public int getRawMin() {
        int minValue = Integer.MAX_VALUE;
        for (int v : data) {
            // Zero and negative slots are skipped, so the result is the smallest positive amount.
            // For data 0, 250, 120 it returns 120.
            if (v < minValue && v > 0) {
                minValue = v;
            }
        }

        //没有数据时给图表指定一个值
        if (minValue == Integer.MAX_VALUE) {
            minValue = 0;
        }
        return minValue;
    }

    @Override
    public int getMax() {
        // Fixed axis ceiling, the same 1600 that DayVolumeChartView clamps plotted values to.
        return 1600;
    }

    @Override
    public ViewMode getViewMode() {
        return ViewMode.Day;
    }
}
