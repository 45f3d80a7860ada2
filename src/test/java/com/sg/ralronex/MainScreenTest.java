/*
 * Checks the main screen against dispensers prepared on the cloud stub. It covers the intake ring,
 * goal and label, filter dots, day and week charts, badges, user switching, the share picture and
 * the device's cloud requests. Each test saves a session with a profile in slot 1, records timed
 * drinks, then opens the screen and waits for data that loads asynchronously. Tests that depend on
 * the local hour first set a default time zone that puts the clock at a known time, and
 * restoreZone puts the original zone back after each test.
 */
package com.sg.ralronex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sg.ralronex.rest.UserInfo;
import com.sg.ralronex.ui.activity.MainActivity;
import com.sg.ralronex.ui.activity.StartActivity;
import com.sg.ralronex.ui.activity.UserWiz1Activity;
import com.sg.ralronex.ui.control.ChartAdapter;
import com.sg.ralronex.ui.control.DayVolumeChartView;
import com.sg.ralronex.ui.control.VolumeView;
import com.sg.ralronex.ui.control.WeekVolumeChartView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;
import xzy.cloud.HistoryResponse;
import xzy.cloud.Point;
import xzy.cloud.RequestCallback;
import xzy.cloud.StatisticCountResponse;
import xzy.cloud.StatisticResponse;
import xzy.cloud.XCloudDevice;

public class MainScreenTest extends AppTestCase {
    /**
     * Milliseconds in a day, used to place drinks whole days before now.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Records drawn text, so the shared picture can be read. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static, so every canvas shadow adds to one list that share can clear and return.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * Captured when the test instance is made, before any localTime call changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private String mac;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets a zone in which local time is `at` minutes past midnight plus the minutes past the UTC half hour. */
    private static int localTime(int at, int utc) {
        // The offset is the difference in minutes, wrapped into −600 to 839, which is UTC−10:00 to
        // UTC+13:59. For example, at 810 (13:30) with utc 300 (05:00): (810 − 300 + 600) mod 1440
        // − 600 = 510, so UTC+8:30, and 300 + 510 = 810.
        int offset = Math.floorMod(at - utc + 600, 1440) - 600;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
        return at;
    }

    private static int utcHalfHour() {
        // Minutes into the UTC day, rounded down to the half hour: 05:47 UTC is 347 minutes,
        // giving 330.
        return (int) (System.currentTimeMillis() / 60000 % 1440) / 30 * 30;
    }

    /** 13:30-13:59, or 22:00-23:59 late in the UTC day, at or east of UTC. */
    private static int afternoonOrEvening() {
        int utc = utcHalfHour();
        // Up to 13:30 UTC the local time becomes 13:30 plus the minutes past the half hour. Later
        // in the UTC day it becomes 22:00, or the UTC time itself once that is past 22:00. In both
        // cases at ≥ utc, so the offset lies between 0 and +13:30.
        return localTime(utc <= 810 ? 810 : Math.max(utc, 1320), utc);
    }

    private static long at(int daysAgo, int hour, int minute) {
        // Gives a wall-clock time, on a day counted back from today in the default zone, as epoch
        // milliseconds. Call it after localTime so that both the date and the hour use the zone
        // the test set.
        return LocalDate.now().minusDays(daysAgo).atTime(hour, minute)
                .atZone(ZoneId.systemDefault()).toEpochSecond() * 1000;
    }

    private void drink(int slot, int ml, long time) {
        // Slots are 1-based here: slot 1 is the profile that putUser writes at index 0.
        StubServers.cloud().drink(mac, slot, ml, time);
    }

    private void drink(int ml) {
        drink(1, ml, System.currentTimeMillis());
    }

    private void signIn() {
        // Slot 1 holds 小明 at 65 kg with q6 1, whose goal the tests expect to be 3000 ml.
        mac = signInWithDispenser("客厅");
        putUser(mac, 0, user("小明", 65, 1));
    }

    private static MainActivity launch() {
        Robolectric.buildActivity(StartActivity.class).setup();
        return (MainActivity) followStarted();
    }

    private static MainActivity open() {
        MainActivity main = launch();
        // The screen fills in after launch, so the wait lasts until the device has started and the
        // nick is shown.
        waitFor(() -> device().isStarted() && text(main, R.id.user_nick).length() > 0);
        return main;
    }

    private static RalroNexDevice device() {
        return SGSession.getCurrentSession().getCurrentDevice();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int image(Activity activity, int id) {
        // The resource id Robolectric recorded for the drawable, which tells a lit badge image
        // from a dimmed one.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int ring(Activity activity) {
        return ((VolumeView) activity.findViewById(R.id.volumeChart)).volume();
    }

    private static ChartAdapter dayChart(Activity activity) {
        ChartAdapter day = ((DayVolumeChartView) activity.findViewById(R.id.dayChart)).getAdapter();
        // The chart fills in asynchronously, so callers receive it only once it has at least one
        // bucket.
        waitFor(() -> day.count() > 0);
        return day;
    }

    private static ChartAdapter weekChart(Activity activity) {
        ((ViewPager) activity.findViewById(R.id.volumeChartPager)).setCurrentItem(1);
        ChartAdapter week = ((WeekVolumeChartView) activity.findViewById(R.id.weekChart)).getAdapter();
        waitFor(() -> week.count() > 0);
        return week;
    }

    private static int[] values(ChartAdapter chart) {
        int[] values = new int[chart.count()];
        for (int i = 0; i < values.length; i++) {
            values[i] = chart.getValue(i);
        }
        return values;
    }

    private static void assertFilter(Activity activity, int id, int lit, int point) {
        // All five dots must use the same drawable, and exactly the first lit ones are checked;
        // lit 3 means dots 0 to 2 are checked and dots 3 and 4 are not.
        ViewGroup group = (ViewGroup) activity.findViewById(id);
        for (int i = 0; i < 5; i++) {
            assertEquals(i < lit, ((CheckBox) group.getChildAt(i)).isChecked());
            assertEquals(point, shadowOf(group.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    /** Shares from the menu, answers the storage prompt as Android does, returns the text drawn on the picture. */
    private static List<String> share(MainActivity main, int answer) {
        // The menu click asks for storage permission, which Robolectric records as a started
        // activity with the permission-request action; nothing else, such as a chooser, may have
        // started yet.
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent prompt = started();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        assertNull(started());
        // Cleared just before the answer, so the list holds only what the picture draws
        // afterwards.
        TextCanvas.texts.clear();
        // These extras carry the permission names and grant results back to the activity in the
        // form a permission request returns them.
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
        // The live static list is returned, so a later share clears it; callers must compare it
        // straight away.
        return TextCanvas.texts;
    }

    private static <T> RequestCallback<T> into(final AtomicReference<T> result) {
        // Keeps only a successful answer; a failure leaves the reference null, so a wait on it
        // times out.
        return new RequestCallback<T>() {
            @Override
            public void onComplete(T response) {
                result.set(response);
            }

            @Override
            public void onFailure(Throwable err) {
            }
        };
    }

    @Test
    public void ringShowsTodaysIntakeOfTheGoalAndTheFilterLevels() {
        signIn();
        // The two drinks make 1015 ml of the 3000 ml goal, which the ring shows as 33 rather than
        // 34. The 2,900,000 ml in slot 2 belongs to no profile, leaves the ring unchanged and
        // wears the filter dots down.
        drink(450);
        drink(565);
        drink(2, 2900000, System.currentTimeMillis());
        MainActivity main = open();
        assertEquals(33, ring(main));
        assertEquals("3000 ml", text(main, R.id.userVolume));
        assertEquals("03C", text(main, R.id.user_qd));
        // Filter A is down to one red dot, while filter B still has three plain dots.
        assertFilter(main, R.id.filterAValue, 1, R.drawable.point_red);
        assertFilter(main, R.id.filterBValue, 3, R.drawable.point);
    }

    @Test
    public void chartsShowTodayAndThisWeekAndTheBadgesLight() {
        // The returned local minutes set how many day buckets exist: five before 22:00, all nine
        // from 22:00.
        int at = afternoonOrEvening();
        signIn();
        for (int daysAgo = 1; daysAgo <= 6; daysAgo++) {
            drink(1, 100 * daysAgo, at(daysAgo, 20, 0));
        }
        drink(1, 150, at(0, 12, 35));
        drink(1, 100, at(0, 12, 50));
        drink(1, 120, at(0, 13, 10));
        MainActivity main = open();
        // 12:35 and 12:50 (150 + 100 = 250) land in bucket 3 and 13:10 in bucket 4; before 22:00
        // the chart stops after bucket 4.
        int[] day = {0, 0, 0, 250, 120, 0, 0, 0, 0};
        assertArrayEquals(Arrays.copyOf(day, at < 1320 ? 5 : 9), values(dayChart(main)));
        // With drinks today and on each of the six days before, l1 and l2 light while l3 and the
        // bronze badge stay dimmed.
        waitFor(() -> image(main, R.id.l2Image) == R.mipmap.l2);
        assertEquals(R.mipmap.l1, image(main, R.id.l1Image));
        assertEquals(R.mipmap.l3d, image(main, R.id.l3Image));
        assertEquals(R.mipmap.bronzed, image(main, R.id.t1Image));

        // Monday is index 0. Index i holds the drink from today − i days ago, 100 ml per day back,
        // and today's three drinks add up to 370; on a Wednesday that gives {200, 100, 370}.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        int[] week = new int[today + 1];
        for (int i = 0; i < today; i++) {
            week[i] = 100 * (today - i);
        }
        week[today] = 370;
        assertArrayEquals(week, values(weekChart(main)));
    }

    @Test
    public void drinkReportedByTheDispenserUpdatesTheOpenScreen() {
        afternoonOrEvening();
        signIn();
        MainActivity main = open();
        ChartAdapter day = dayChart(main);
        putUser(mac, 3, user("小李", 60, 1));
        // The new slot 4 profile must reach the device before the drink is recorded.
        waitFor(() -> device().getUser(3) != null);
        drink(600);
        // 600 of 3000 ml is 20 percent; the drink lands in the last bucket of the day chart and,
        // below, in the last bucket of the week chart.
        waitFor(() -> ring(main) == 20 && day.getValue(day.count() - 1) == 600);
        ChartAdapter week = weekChart(main);
        assertEquals(600, week.getValue(week.count() - 1));
    }

    @Test
    public void unreachableCloudShowsRetryAndRetryLoadsTheScreen() {
        signIn();
        // The device reads its cloud address from this static field. Pointing it where no cloud
        // answers makes loading fail, and the real address is put back before the retry.
        XCloudDevice.host = "http://127.0.0.1:9/cloud";
        MainActivity main = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("获取设备失败，点击确定重试",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(device().isStarted());
        XCloudDevice.host = app().getString(R.string.cloud_url);
        // Confirming the retry dialog loads the device again, now from the restored address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> device().isStarted() && text(main, R.id.user_nick).equals("小明"));
        assertEquals("3000 ml", text(main, R.id.userVolume));
    }

    @Test
    public void switchUserListsTheSlotsAndLoadsThePickedUserOrTheWizard() {
        afternoonOrEvening();
        signIn();
        putUser(mac, 1, user("小红", 50, 2));
        // Slot 2 gets 500 ml for 小红, whose goal at 50 kg with q6 2 is 2500 ml, so after switching
        // the ring shows 20.
        drink(2, 500, System.currentTimeMillis());
        MainActivity main = open();
        main.findViewById(R.id.switch_user).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String nicks = "";
        for (int id : new int[]{R.id.user1_nick, R.id.user2_nick, R.id.user3_nick, R.id.user4_nick}) {
            nicks += ((TextView) dialog.findViewById(id)).getText() + " ";
        }
        // The empty slots 3 and 4 show the add-user label instead of a nick.
        assertEquals("小明 小红 添加用户 添加用户 ", nicks);

        dialog.findViewById(R.id.user2_panel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("小红", device().getCurrentUser().Nick);
        assertEquals("小红", text(main, R.id.user_nick));
        assertEquals("2500 ml", text(main, R.id.userVolume));
        assertEquals(20, ring(main));
        ChartAdapter day = dayChart(main);
        waitFor(() -> day.getValue(day.count() - 1) == 500);

        main.findViewById(R.id.switch_user).performClick();
        // An empty slot opens the first wizard page with the 0-based slot index, 2 for the third
        // slot.
        ShadowDialog.getLatestDialog().findViewById(R.id.user3_panel).performClick();
        Intent wizard = started();
        assertEquals(UserWiz1Activity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(2, wizard.getIntExtra("UserIndex", -1));
    }

    @Test
    public void aboutOpensThePage() {
        signIn();
        open().findViewById(R.id.aboutPanel).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.company.example/sg2.html", intent.getDataString());
    }

    @Test
    @Config(shadows = TextCanvas.class)
    public void shareAsksForStorageThenSharesThePicture() {
        signIn();
        drink(500);
        MainActivity main = open();
        // The wait for l1 ensures the picture shows the one-day text together with the
        // not-yet-done message for 500 of 3000 ml.
        waitFor(() -> image(main, R.id.l1Image) == R.mipmap.l1);
        assertEquals(Arrays.asList("未完成今日饮水量", "今日所需饮水量为 3000 ml", "已饮水一天"),
                share(main, PERMISSION_GRANTED));
        // Only permission to write external storage is requested.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a PNG send intent whose stream points to a non-empty file written by
        // the share.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void deviceReadsRecentValuesAndStatisticCountFromTheCloud() {
        signIn();
        drink(1, 100, System.currentTimeMillis() - 3 * DAY);
        drink(1, 200, System.currentTimeMillis() - DAY);
        drink(300);
        open();
        AtomicReference<HistoryResponse> history = new AtomicReference<>();
        AtomicReference<StatisticCountResponse> count = new AtomicReference<>();
        // history asks for the last 2 values of User1Vol, which come newest first: 300 today, then
        // 200 from a day ago, without the 100 from three days back. The day statistics count is 4.
        device().history("User1Vol", 2, into(history));
        device().statisticsCount("User1_Day", into(count));
        waitFor(() -> history.get() != null && count.get() != null);
        Point[] points = history.get().getPoints();
        assertEquals(2, points.length);
        assertEquals(Arrays.asList(300, 200), Arrays.asList(points[0].getValue(), points[1].getValue()));
        assertEquals(4, count.get().getCount());

        AtomicReference<Throwable> refused = new AtomicReference<>();
        // No profile key exists beyond User4, so User9_Day gets an error answer, which must arrive
        // as onFailure and never as statistics.
        device().statistics("User9_Day", 1, new RequestCallback<StatisticResponse>() {
            @Override
            public void onComplete(StatisticResponse response) {
                throw new AssertionError("an error answer taken as statistics");
            }

            @Override
            public void onFailure(Throwable err) {
                refused.set(err);
            }
        });
        waitFor(() -> refused.get() != null);
    }

    @Test
    public void switchingToAUserWithoutDrinksOrPictureDimsTheBadgesAndShowsTheLayoutsPicture() {
        signIn();
        putUser(mac, 1, user("小红", 50, 2));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40 × 30 bitmap is compressed to JPEG at quality 80 and uploaded for slot index
        // 0. The returned URL goes into that profile, so slot 1 has a picture and slot 2 does not.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        UserInfo pictured = user("小明", 65, 1);
        pictured.image_url = SGSession.getCurrentSession().update_image(mac, 0, jpeg.toByteArray());
        putUser(mac, 0, pictured);
        drink(500);
        MainActivity main = open();
        // Waits until the uploaded picture replaces the launcher icon. Switching to 小红, who has
        // neither a picture nor drinks, brings back the icon and dims l1.
        waitFor(() -> image(main, R.id.l1Image) == R.mipmap.l1 && image(main, R.id.user_image) != R.mipmap.ic_launcher);
        main.findViewById(R.id.switch_user).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.user2_panel).performClick();
        assertEquals(R.mipmap.ic_launcher, image(main, R.id.user_image));
        waitFor(() -> image(main, R.id.l1Image) == R.mipmap.l1d);
    }

    @Test
    public void drinkingEveryOtherDayMakesNoWeekStreak() {
        signIn();
        // Drinks on days 0, 2, 4 up to 12 ago give seven days of 3000 ml, with a gap before each,
        // so l1 lights for today but l2 stays dimmed.
        for (int daysAgo = 0; daysAgo < 14; daysAgo += 2) {
            drink(1, 3000, System.currentTimeMillis() - daysAgo * DAY);
        }
        MainActivity main = open();
        waitFor(() -> image(main, R.id.l1Image) == R.mipmap.l1);
        assertEquals(R.mipmap.l2d, image(main, R.id.l2Image));
    }

    @Test
    public void dayChartPutsEachHalfHourInTheFirstBucketEndingAfterIt() {
        // Local time becomes 22:00 plus the minutes past the UTC half hour, so all nine buckets
        // exist.
        localTime(22 * 60, utcHalfHour());
        signIn();
        // Yesterday's 160 ml must not appear. 6:59 goes to bucket 0, while 7:00 goes to bucket 1
        // with 9:45 (20 + 40 = 60). 21:29 goes to bucket 7 and 21:30 to bucket 8.
        drink(1, 160, at(1, 21, 0));
        drink(1, 10, at(0, 6, 59));
        drink(1, 20, at(0, 7, 0));
        drink(1, 40, at(0, 9, 45));
        drink(1, 5, at(0, 21, 29));
        drink(1, 80, at(0, 21, 30));
        assertArrayEquals(new int[]{10, 60, 0, 0, 0, 0, 0, 5, 80}, values(dayChart(open())));
    }

    @Test
    public void goalAndQdLabelFollowWeightAndQ6() {
        signIn();
        putUser(mac, 1, user("小红", 90, 2));
        putUser(mac, 2, user("小刚", 90, 3));
        // At the same 90 kg weight, a higher q6 raises both the goal and the label, from 4000 ml
        // at q6 2 to 4500 ml at q6 3.
        putUser(mac, 3, user("小丽", 57.3f, 4));
        MainActivity main = open();
        int[] panels = {R.id.user2_panel, R.id.user3_panel, R.id.user4_panel};
        String[] expected = {"4000 ml 04D", "4500 ml 05E", "2860 ml 07G"};
        for (int i = 0; i < panels.length; i++) {
            main.findViewById(R.id.switch_user).performClick();
            ShadowDialog.getLatestDialog().findViewById(panels[i]).performClick();
            assertEquals(expected[i], text(main, R.id.userVolume) + " " + text(main, R.id.user_qd));
        }
    }

    @Test
    @Config(shadows = TextCanvas.class)
    public void reachedGoalFillsTheRingAndThePictureShowsDoneAndTheHighestBadgeUnlessStorageIsDenied() {
        signIn();
        // 3000 ml on each of the last seven days meets slot 1's goal today, so the ring is full
        // and l2 lights.
        for (int daysAgo = 0; daysAgo < 7; daysAgo++) {
            drink(1, 3000, System.currentTimeMillis() - daysAgo * DAY);
        }
        MainActivity main = open();
        assertEquals(100, ring(main));
        waitFor(() -> image(main, R.id.l2Image) == R.mipmap.l2);
        shadowOf(main).clickMenuItem(R.id.action_share);
        // A cancelled prompt with no data shows the storage toast and shares nothing.
        shadowOf(main).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("请打开APP存储权限", ShadowToast.getTextOfLatestToast());
        // Cleared so the next check sees the toast from the denied answer, not the one before it.
        ShadowToast.reset();
        // A denied answer draws no picture text and starts no chooser. Granting afterwards draws
        // the done message and the one-week text.
        assertEquals(Arrays.asList(), share(main, PERMISSION_DENIED));
        assertEquals("请打开APP存储权限", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertEquals(Arrays.asList("已完成今日饮水量", "今日所需饮水量为 3000 ml", "已饮水一周"),
                share(main, PERMISSION_GRANTED));
    }
}
