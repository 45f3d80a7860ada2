/*
 * Background service that, once a day at or after 16:00, tells the user how far the selected
 * slot's total for the day is from its goal. A Timer started in onCreate ticks every minute and
 * checks whether a notice has already been posted today. If not, it takes the first device of the
 * saved session, and loadPoint queries that device's points over HTTP. The asynchronous answer
 * goes to check, which works out the goal and today's total and posts the notification. check then
 * stores checkTime in the "water" preferences, so later ticks that day, and later service starts,
 * skip the query.
 */
package com.sg.ralronex;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.sg.ralronex.rest.DeviceInfo;
import com.sg.ralronex.rest.SessionInfo;
import com.sg.ralronex.rest.UserInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import xzy.cloud.Helper.JSONHelper;
import xzy.cloud.Point;
import xzy.cloud.QueryInfo;

public class RalroNexService extends Service {
    public RalroNexService() {
    }

    /**
     * Time the last notice was posted. The timer thread reads it, and check writes it from the
     * HTTP callback.
     */
    private Timer timer;
    private Date checkTime;

    /**
     * Parses the saved "session" JSON and returns its first device. Returns null when no session
     * is stored or when it lists no devices; any other devices are ignored.
     */
    private DeviceInfo getSessionDevice() {
        SharedPreferences sharedPreferences = getSharedPreferences("water", MODE_PRIVATE);
        String json = sharedPreferences.getString("session", null);
        if (json == null)
            return null;
        Gson gson = new Gson();
        SessionInfo info = gson.fromJson(json, SessionInfo.class);
        if (info.devices.length > 0) {
            return info.devices[0];
        } else {
            return null;
        }
    }

    private int getUserIndex(String deviceId) {
        SharedPreferences sharedPreferences = getSharedPreferences("water", MODE_PRIVATE);
        // Reads the slot stored by RalroNexDevice.setCurrentUser. The two match only if the device
        // id used there equals the MAC passed here.
        return sharedPreferences.getInt(deviceId + "_current_user", 0);
    }


    /**
     * Guards loadPoint so that timer ticks do not stack up queries while one is pending.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    private void loadPoint(String deviceId) {
        // Skips the query while an earlier one is still in flight. The flag is cleared on failure
        // and once the answer is handled, whatever it held.
        if (loading.get())
            return;
        loading.set(true);
        // Uses the same host as the device class, with the device type fixed to Water.
        String url = String.format("%s/query.do?deviceType=%s&deviceId=%s", RalroNexDevice.host, "Water", deviceId);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading.set(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String msg = response.body().string();
                    // An error answer holds no points; the next run asks again.
                    if (response.code() != 200)
                        return;
                    QueryInfo info = JSONHelper.fromJson(msg, QueryInfo.class);
                    HashMap<String, Point> points = new HashMap<>();
                    // Indexes the returned points by key so that check can look up slot keys
                    // directly.
                    for (Point p : info.values) {
                        points.put(p.key, p);
                    }

                    check(points);
                } finally {
                    loading.set(false);
                }
            }
        });

    }

    /**
     * Builds the notice from the goal and today's total for the stored slot. For example, a goal
     * of 3000 and a total of 1200 leave 1800, shown as 60% and 1800ml. A total at or above the
     * goal shows the completion text instead. A goal of 0 with a total of 0 takes the completion
     * branch, so the division is not reached.
     */
    private void check(HashMap<String, Point> queryInfo) {

        DeviceInfo deviceInfo = getSessionDevice();
        if (deviceInfo == null)
            return;
        int userIndex = getUserIndex(deviceInfo.MAC);
        int maxVol = getUserMaxVol(userIndex, queryInfo);
        int currentVol = getUserVol(userIndex, queryInfo);
        String msg;
        if (currentVol >= maxVol) {
            msg = String.format("您的今日饮水量已经完成,当前饮水量:%dml", currentVol);
        } else {
            msg = String.format("您的今日饮水量尚有%d%%未完成,还需饮水:%dml",
                    (int) ((float) (maxVol - currentVol) / maxVol * 100.0f),
                    maxVol - currentVol);
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 构建通知对象
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("清泉助手")
                        .setContentText(msg);

        // The fixed id 1 makes each notice replace the previous one.
        notificationManager.notify(1, builder.build());
        SharedPreferences sharedPreferences = getSharedPreferences("water", MODE_PRIVATE);
        // commit() writes synchronously. Updating the field stops the timer from querying again on
        // this day.
        checkTime = new Date();
        sharedPreferences.edit().putLong("checkTime", checkTime.getTime()).commit();


    }

    /**
     * Picks the slot's daily-total key; an index outside 0 to 3 keeps the slot 0 key.
     */
    private int getUserVol(int userIndex, HashMap<String, Point> queryInfo) {
        String key = RalroNexDevice.User1DayVol;

        int vol = 0;
        switch (userIndex) {
            case 0:
                key = RalroNexDevice.User1DayVol;
                break;
            case 1:
                key = RalroNexDevice.User2DayVol;
                break;
            case 2:
                key = RalroNexDevice.User3DayVol;
                break;
            case 3:
                key = RalroNexDevice.User4DayVol;
                break;
        }

        Point point = queryInfo.get(key);
        if (point == null) {
            return vol;
        }

        // As in RalroNexDevice, a total not updated today counts as 0.
        if (!DateUtils.isToday(point.updateTime.getTime())) {
            return vol;
        }

        return (int) point.getValue();
    }


    /**
     * Same goal formula as RalroNexDevice.getCurrentMaxVolume. Here, though, a missing user or a
     * parse error yields 3000 rather than 0.
     */
    private int getUserMaxVol(int userIndex, HashMap<String, Point> queryInfo) {
        // Unlike the device's fromPoint, this path still gives a weight-based goal to a profile
        // with no nickname.
        int maxVolume = 3000;
        String key = RalroNexDevice.User1Key;
        switch (userIndex) {
            case 0:
                key = RalroNexDevice.User1Key;
                break;
            case 1:
                key = RalroNexDevice.User2Key;
                break;
            case 2:
                key = RalroNexDevice.User3Key;
                break;
            case 3:
                key = RalroNexDevice.User4Key;
                break;
        }

        Gson gson = new Gson();

        if (queryInfo.get(key) != null) {
            UserInfo info = gson.fromJson(queryInfo.get(key).value.toString(), UserInfo.class);
            if (info == null)
                return maxVolume;

            try {
                switch (info.q6) {
                    case 1:
                        maxVolume = (int) (info.weight * 1000.0f * 0.05f);
                        if (maxVolume > 3000)
                            maxVolume = 3000;
                        break;
                    case 2:
                        maxVolume = (int) (info.weight * 1000.0f * 0.05f);
                        if (maxVolume > 4000)
                            maxVolume = 4000;
                        break;
                    case 3:
                        maxVolume = (int) (info.weight * 1000.0f * 0.05f);
                        if (maxVolume > 5000)
                            maxVolume = 5000;
                        break;
                    case 4:
                        maxVolume = (int) (info.weight * 1000.0f * 0.05f);
                        if (maxVolume > 5000)
                            maxVolume = 5000;
                        break;
                }

                // Truncated down to a multiple of 10, as in the device class.
                maxVolume = maxVolume / 10 * 10;


            } catch (Exception ignored) {
                maxVolume = 3000;
            }
        }
        return maxVolume;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("water", MODE_PRIVATE);
        long timestamp = sharedPreferences.getLong("checkTime", 0);
        // Starts from the stored time of the last notice, or from the epoch when none has been
        // stored.
        checkTime = new Date(timestamp);
        timer = new Timer();
        // The first tick comes 10 seconds after creation, then one every 60 seconds, on the
        // Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                Calendar now = Calendar.getInstance();
                Calendar checkCalendar = Calendar.getInstance();
                checkCalendar.setTime(checkTime);

                // Compares only the day of year; if the two match, today's notice has already been
                // posted.
                if (checkCalendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {

                    // Before 16:00 the tick does nothing. After that, each minute tries again
                    // until check stores a new checkTime, for example after a query that failed.
                    if (now.get(Calendar.HOUR_OF_DAY) < 16)
                        return;

                    DeviceInfo deviceInfo = getSessionDevice();
                    if (deviceInfo != null) {
                        loadPoint(deviceInfo.MAC);
                    }
                }
            }
        }, 10 * 1000, 60 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so that ticks do not go on after the service is destroyed.
        timer.cancel();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients start this service rather than bind to it.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
