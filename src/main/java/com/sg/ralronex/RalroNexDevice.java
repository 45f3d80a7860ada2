/*
 * Wraps one cloud water device that has four user slots (indices 0 to 3). Each slot holds a user
 * profile stored as JSON, a point with today's total, and two statistic series. The selected slot
 * is kept in the "water" preferences, and getCurrentUser reads it back into currentUserIndex; the
 * volume and goal getters build on that. UpdateUser writes profiles, and getUser and fromPoint
 * read them. Each statistic series is fetched into one of two maps, and onChangePoint updates the
 * cached series in place whenever new points arrive.
 */
package com.sg.ralronex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.sg.ralronex.rest.UserInfo;

import java.util.HashMap;

import xzy.cloud.DeviceSetValueCallback;
import xzy.cloud.Point;
import xzy.cloud.RequestCallback;
import xzy.cloud.StatisticResponse;
import xzy.cloud.XCloudDevice;

public class RalroNexDevice extends XCloudDevice {

    /**
     * Point keys for the four slots' profile JSON, read by getUser and written by UpdateUser.
     */
    public static final String User1Key = "User1";
    public static final String User2Key = "User2";
    public static final String User3Key = "User3";
    public static final String User4Key = "User4";
    /**
     * Point keys for each slot's running total for the day; a value counts only if its point was
     * updated today.
     */
    public static final String User1DayVol = "User1Day";
    public static final String User2DayVol = "User2Day";
    public static final String User3DayVol = "User3Day";
    public static final String User4DayVol = "User4Day";
    /**
     * Statistic names that loadUser30MinVolume asks for, 48 points each.
     */
    public static final String User1_30Min = "User1_30Min";
    public static final String User2_30Min = "User2_30Min";
    public static final String User3_30Min = "User3_30Min";
    public static final String User4_30Min = "User4_30Min";
    /**
     * Statistic names that loadUserDayVolume asks for, 365 points each.
     */
    public static final String User1_Day = "User1_Day";
    public static final String User2_Day = "User2_Day";
    public static final String User3_Day = "User3_Day";
    public static final String User4_Day = "User4_Day";

    /**
     * Point keys read by getFilterA and getFilterB.
     */
    private static final String FilterA = "FilterA";
    private static final String FilterB = "FilterB";

    private String name;
    /**
     * Fetched series keyed by statistic name, each map guarded by synchronizing on the map itself.
     * Entries are only ever added, so once a series is cached, later loads are answered from the
     * map.
     */
    private final HashMap<String, StatisticResponse> user_30min = new HashMap<>();
    private final HashMap<String, StatisticResponse> user_day = new HashMap<>();
    /**
     * Selected slot, 0 to 3. Only getCurrentUser refreshes it from preferences, and only
     * setCurrentUser changes it.
     */
    private int currentUserIndex = 0;


    public int getCurrentUserIndex() {
        return currentUserIndex;
    }

    /**
     * Set while a day series request is in flight. While it is set, loadUserDayVolume returns
     * without calling back.
     */
    private boolean isDayRequesting = false;
    private boolean isMinRequesting = false;

    /**
     * The device type passed to the cloud base class is always "Water".
     */
    RalroNexDevice(Context context, String UserId, String SessionId, String deviceId, String name) {
        super(context, UserId, SessionId, "Water", deviceId);
        this.name = name;
    }

    private void loadCurrentUser() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("water", Context.MODE_PRIVATE);
        // The key deviceId + "_current_user" in the "water" preferences is also read by
        // RalroNexService, so both must spell it the same way. It defaults to slot 0.
        currentUserIndex = sharedPreferences.getInt(deviceId() + "_current_user", 0);
    }

    public UserInfo getCurrentUser() {
        loadCurrentUser();
        return getUser(currentUserIndex);
    }

    /**
     * Indices outside 0 to 3 are ignored. apply() saves the slot in the background, and the field
     * is updated at once, so a following getCurrentUser sees the new slot.
     */
    public void setCurrentUser(int index) {
        if (index < 0 || index > 3)
            return;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("water", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(deviceId() + "_current_user", index).apply();
        currentUserIndex = index;
    }


    /**
     * Reads today's total for currentUserIndex as the field stands and does not reload
     * preferences, so call getCurrentUser first if the stored slot may have changed. Returns 0
     * when the point is missing or was last updated on an earlier day.
     */
    public int getCurrentUserVolume() {

        String key = User1DayVol;

        switch (currentUserIndex) {
            case 0:
                key = User1DayVol;
                break;
            case 1:
                key = User2DayVol;
                break;
            case 2:
                key = User3DayVol;
                break;
            case 3:
                key = User4DayVol;
                break;
        }

        Point p = getValue(key);
        if (p == null) {
            return 0;
        }

        if (!DateUtils.isToday(p.updateTime.getTime())) {
            return 0;
        }

        return (int) p.getValue();
    }

    /**
     * Maps the current user's q6 to a count: 1 → 3, 2 → 4, 3 → 5, 4 → 7. Any other q6, or no
     * selected user, gives 3.
     */
    public int getCurrentMaxQD() {
        UserInfo info = getCurrentUser();
        int qd = 3;
        if (info == null) {
            return qd;
        }
        try {
            switch (info.q6) {
                case 1:
                    qd = 3;
                    break;
                case 2:
                    qd = 4;
                    break;
                case 3:
                    qd = 5;
                    break;
                case 4:
                    qd = 7;
                    break;
            }
        } catch (Exception ignored) {

        }
        return qd;
    }

    /**
     * The goal is weight × 50, capped by q6 (1 → 3000, 2 → 4000, 3 and 4 → 5000). For example,
     * weight 65 gives 3250, which becomes 3000 for q6 1. With no user the goal is 0, and an
     * unknown q6 gives 3000. RalroNexService.getUserMaxVol repeats this formula, so keep the two in
     * step.
     */
    public int getCurrentMaxVolume() {
        UserInfo info = getCurrentUser();
        if (info == null) {
            return 0;
        }
        int maxVolume = 3000;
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

            // Truncates down to a multiple of 10; for example, 3257 becomes 3250.
            maxVolume = maxVolume / 10 * 10;
        } catch (Exception ignored) {
        }

        return maxVolume;
    }

    public String getName() {
        return name;
    }

    private String toUserJson(UserInfo info) {
        Gson gson = new Gson();
        return gson.toJson(info);
    }

    /**
     * Turns a profile point into a UserInfo. It returns null for a missing or null point, or for a
     * profile with no nickname, so callers treat such a slot as empty.
     */
    private UserInfo fromPoint(Point p) {

        if (p == null)
            return null;

        if (p.isNull())
            return null;

        Gson gson = new Gson();
        UserInfo src = gson.fromJson(p.getValue().toString(), UserInfo.class);
        if (src == null )
            return null;
        if (src.Nick == null || src.Nick.isEmpty())
            return null;

        return src;
    }

    /**
     * Serializes the whole profile with Gson and writes it under the slot's key. For indices
     * outside 0 to 3 it returns without calling the callback.
     */
    public void UpdateUser(int index, UserInfo info, DeviceSetValueCallback callback) {

        if (index < 0 || index > 3)
            return;
        String key = User1Key;
        switch (index) {
            case 0:
                key = User1Key;
                break;
            case 1:
                key = User2Key;
                break;
            case 2:
                key = User3Key;
                break;
            case 3:
                key = User4Key;
                break;
        }

        String json = toUserJson(info);

        setValue(key, json, callback);

    }

    /**
     * Returns null for indices outside 0 to 3 and, through fromPoint, for empty slots.
     */
    public UserInfo getUser(int index) {


        if (index < 0 || index > 3)
            return null;
        String key = User1Key;
        switch (index) {
            case 0:
                key = User1Key;
                break;
            case 1:
                key = User2Key;
                break;
            case 2:
                key = User3Key;
                break;
            case 3:
                key = User4Key;
                break;
        }

        Point point = getValue(key);

        return fromPoint(point);
    }


    /**
     * Passes the changed points to every cached series in both maps, locking each map in turn.
     */
    private void updateVolume(Point[] points) {
        synchronized (user_30min) {
            for (StatisticResponse statistic : user_30min.values()) {
                statistic.update(points);
            }
        }
        synchronized (user_day) {
            for (StatisticResponse statistic : user_day.values()) {
                statistic.update(points);
            }
        }
    }

    @Override
    protected void onChangePoint(Point[] points) {
        // The base class handles the points first, and then the cached series are brought up to
        // date.
        super.onChangePoint(points);
        updateVolume(points);
    }


    /**
     * If user_30min already holds the series, the callback is called synchronously with it.
     * Otherwise 48 points are requested and the answer is cached. Out-of-range indices return
     * without calling back.
     */
    public void loadUser30MinVolume(int index, final RequestCallback<StatisticResponse> callback) {

        if (index < 0 || index > 3)
            return;

        String key = User1_30Min;

        switch (index) {
            case 0:
                key = User1_30Min;
                break;
            case 1:
                key = User2_30Min;
                break;
            case 2:
                key = User3_30Min;
                break;
            case 3:
                key = User4_30Min;
                break;
        }

        synchronized (user_30min) {
            if (user_30min.containsKey(key)) {
                StatisticResponse response = user_30min.get(key);
                callback.onComplete(response);
                return;
            }
        }

        isMinRequesting = true;

        statistics(key, 48, new RequestCallback<StatisticResponse>() {

            @Override
            public void onComplete(StatisticResponse response) {

                synchronized (user_30min) {
                    // The entry is cached under the name the response reports, so later cache hits
                    // depend on that name matching the key that was asked for.
                    user_30min.put(response.getStatistic().name, response);
                }

                isMinRequesting = false;
                callback.onComplete(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                isMinRequesting = false;
                callback.onFailure(throwable);
            }
        });

    }


    /**
     * Returns the share of FilterA left, as a whole percent. The value is divided by 1000 in
     * integer arithmetic and set against 3600. For example, 1,800,000 gives 1800, and (3600 −
     * 1800) / 3600 × 100 = 50. A missing point gives 0.
     */
    public int getFilterA() {
        Point p = getValue(FilterA);

        if (p == null)
            return 0;

        int vol = (Integer) p.value;
        return (int) ((3600.0f - vol / 1000) / 3600.0f * 100.0f);
    }

    /**
     * Same computation as getFilterA, but against 5400; for example, 2,700,000 gives 2700, which
     * is 50.
     */
    public int getFilterB() {
        Point p = getValue(FilterB);

        if (p == null)
            return 0;

        int vol = (Integer) p.value;
        return (int) ((5400.0f - vol / 1000) / 5400.0f * 100.0f);

    }

    /**
     * Works like loadUser30MinVolume, but asks for 365 points and uses user_day. A call made while
     * another day request is pending returns at once without calling back, even for a different
     * slot.
     */
    public void loadUserDayVolume(int index, final RequestCallback<StatisticResponse> callback) {
        if (index < 0 || index > 3)
            return;
        if (isDayRequesting)
            return;

        String key = User1_Day;

        switch (index) {
            case 0:
                key = User1_Day;
                break;
            case 1:
                key = User2_Day;
                break;
            case 2:
                key = User3_Day;
                break;
            case 3:
                key = User4_Day;
                break;
        }

        synchronized (user_day) {
            if (user_day.containsKey(key)) {
                StatisticResponse response = user_day.get(key);
                callback.onComplete(response);
                return;
            }
        }

        isDayRequesting = true;

        statistics(key, 365, new RequestCallback<StatisticResponse>() {

            @Override
            public void onComplete(StatisticResponse response) {

                synchronized (user_day) {
                    user_day.put(response.getStatistic().name, response);
                }
                // Both outcomes clear isDayRequesting before calling back, so the callback can
                // start another load.
                isDayRequesting = false;
                callback.onComplete(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                isDayRequesting = false;
                callback.onFailure(throwable);
            }
        });
    }

}
