/*
 * Drives the app's profile flows end to end under Robolectric: signing in with a dispenser,
 * opening the main screen, walking the three-step new-user wizard, and editing fields and the
 * picture on the profile screen. Each test then checks both the screen text and the user slot the
 * session holds. Robolectric launches no activity by itself, so every started intent is launched
 * by hand. forResult records each caller with the step it started in chain, and finishWizard later
 * returns each step's result to its caller, newest first. Screens launched through follow are not
 * recorded, so their callers see changes only after a restart and resume.
 */
package com.sg.ralronex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sg.ralronex.rest.UserInfo;
import com.sg.ralronex.ui.activity.StartActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {

    /**
     * Holds the file picture() writes; a fresh folder per test lets every test reuse the name
     * photo.png.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Activities started for a result and not yet answered, each with its caller. */
    private final Deque<Activity[]> chain = new ArrayDeque<>();
    /**
     * Set only by newUserWizard; the first test reads the main screen through it once the wizard's
     * results have reached it.
     */
    private Activity main;

    @Test
    public void newUserSetsUpProfileThroughWizard() throws Exception {
        signInWithDispenser("厨房");
        // newUserWizard returns the wizard's first step; next clicks its next button and launches
        // the second step, recording the pair in chain.
        Activity wiz2 = next(newUserWizard());
        fill(wiz2, "小明", "28", "172", "65");
        click(wiz2, R.id.sex_woman);
        File picture = picture();
        // The 40 x 30 PNG reaches the second step as if a picker had returned it.
        pickPicture(wiz2, R.id.user_image, picture);
        Activity wiz3 = next(wiz2);
        // Yes is stored as 1 and no as 2, so q1y, q2n, q3y, q4n, q5y give 1, 2, 1, 2, 1; q61 gives
        // q6 = 1 and the woman button gives sex 2.
        click(wiz3, R.id.q1y, R.id.q2n, R.id.q3y, R.id.q4n, R.id.q5y, R.id.q61);
        finishWizard(wiz3);

        UserInfo user = slot(0);
        assertEquals(Arrays.asList("小明", 2, 28, 172f, 65f, 1, 2, 1, 2, 1, 1), Arrays.asList(user.Nick, user.sex,
                user.age, user.height, user.weight, user.q1, user.q2, user.q3, user.q4, user.q5, user.q6));
        // The stored picture must equal, byte for byte, the file scaled to 800 x 800 and
        // compressed as uploadOf does.
        assertArrayEquals(uploadOf(picture), fetch(user.image_url));
        assertEquals("小明", text(main, R.id.user_nick));
        // 3000 ml is what the main screen shows for this 65 kg user.
        assertEquals("3000 ml", text(main, R.id.userVolume));
    }

    @Test
    public void switchUserWizardFillsTheEmptySlot() {
        String mac = signInWithDispenser("书房");
        putUser(mac, 0, user("小明", 60, 1));
        ActivityController<Activity> main = startMain();
        click(main.get(), R.id.switch_user);
        // The third panel of the switch dialog is slot 2, which is empty, so the app starts the
        // wizard for it.
        ShadowDialog.getLatestDialog().findViewById(R.id.user3_panel).performClick();
        // The wizard was launched through follow, so no result comes back to the main screen;
        // stopping it now lets the later restart and resume reload the chosen slot.
        main.pause().stop();
        runWizard(follow(main.get()).get(), "小芳", "50");
        main.restart().resume();

        assertEquals("小芳", slot(2).Nick);
        assertEquals("小明", slot(0).Nick);
        assertEquals("小芳", text(main.get(), R.id.user_nick));
        // A 50 kg user gets 2500 ml, against 3000 ml for 65 kg in the first test.
        assertEquals("2500 ml", text(main.get(), R.id.userVolume));
    }

    @Test
    public void profileScreenSavesEditsAndRefusesEmptyValues() {
        String mac = signInWithDispenser("客厅");
        putUser(mac, 0, user("小明", 60, 1));
        Activity info = follow(click(startMain().get(), R.id.user_panel)).get();
        assertEquals("小明", text(info, R.id.user_nick));
        int[] fields = {R.id.user_nick, R.id.user_age, R.id.user_height, R.id.user_weight};
        int[] panels = {R.id.user_nick_panel, R.id.user_age_panel, R.id.user_height_panel, R.id.user_weight_panel};
        String[] refusals = {"昵称未填写", "年龄未填写", "身高未填写", "体重未填写"};
        // Age is typed with spaces around it and still stored as 31; height and weight are stored
        // as floats.
        String[] values = {"小红", " 31 ", "175", "70.5"};
        // Each field is first confirmed empty, which must be refused with its own toast, then
        // given a value; the JSON snapshot lets the loop wait until the session's copy of the slot
        // changes.
        for (int i = 0; i < fields.length; i++) {
            enter(info, panels[i], fields[i], "");
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            String before = new Gson().toJson(slot(0));
            enter(info, panels[i], fields[i], values[i]);
            waitFor(() -> !new Gson().toJson(slot(0)).equals(before));
        }
        click(info, R.id.user_sex_panel);
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 of the sex dialog is stored as sex 2.
        sex.getListView().performItemClick(null, 1, 1);
        sex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> slot(0).sex == 2);

        UserInfo user = slot(0);
        assertEquals(Arrays.asList("小红", 31, 175f, 70.5f, 2), Arrays.asList(user.Nick, user.age, user.height, user.weight, user.sex));
        // Height and weight are shown with one decimal and a unit, so 175 appears as 175.0cm.
        assertEquals(Arrays.asList("小红", "31", "175.0cm", "70.5kg", "女"), Arrays.asList(text(info, R.id.user_nick),
                text(info, R.id.user_age), text(info, R.id.user_height), text(info, R.id.user_weight), text(info, R.id.user_sex)));
    }

    @Test
    public void profilePictureIsUploadedAndLoadedByMainScreenAndSwitchDialog() throws Exception {
        String mac = signInWithDispenser("阳台");
        putUser(mac, 0, user("小明", 60, 1));
        ActivityController<Activity> main = startMain();
        ImageView mainImage = (ImageView) main.get().findViewById(R.id.user_image);
        // Kept so the later wait can spot the replacement drawable by identity.
        Object before = mainImage.getDrawable();
        Activity info = follow(click(main.get(), R.id.user_panel)).get();
        main.pause().stop();
        File picture = picture();
        // On the profile screen the picture is picked through its panel, not the image view.
        pickPicture(info, R.id.user_image_panel, picture);
        waitFor(() -> slot(0).image_url != null);

        // Uploading the picture must leave the rest of the slot as it was.
        assertEquals("小明", slot(0).Nick);
        assertArrayEquals(uploadOf(picture), fetch(slot(0).image_url));
        // The profile screen shows the picked file at its own 40-pixel width; the main screen
        // shows the 800-pixel upload it loads after resuming.
        assertEquals(40, bitmapOf(info.findViewById(R.id.user_image)).getWidth());
        main.restart().resume();
        waitFor(() -> mainImage.getDrawable() != before);
        Bitmap loaded = bitmapOf(mainImage);
        assertEquals(800, loaded.getWidth());
        click(main.get(), R.id.switch_user);
        // The switch dialog must reuse the very Bitmap the main screen loaded, not a second copy.
        assertSame(loaded, bitmapOf(ShadowDialog.getLatestDialog().findViewById(R.id.user1_image)));
    }

    @Test
    public void wizardButtonRerunsWizardForCurrentSlot() {
        String mac = signInWithDispenser("卧室");
        putUser(mac, 0, user("小明", 60, 1));
        putUser(mac, 1, user("小刚", 70, 1));
        // Marks slot 1 as current through the app's preferences, keyed by mac, before the main
        // screen starts.
        app().getSharedPreferences("water", 0).edit().putInt(mac + "_current_user", 1).commit();
        ActivityController<Activity> info = follow(click(startMain().get(), R.id.user_panel));
        assertEquals("小刚", text(info.get(), R.id.user_nick));
        // The button starts the wizard for the slot on show, here slot 1.
        click(info.get(), R.id.rewiz_button);
        info.pause().stop();
        runWizard(follow(info.get()).get(), "阿强", "80");
        info.restart().resume();

        assertEquals("阿强", slot(1).Nick);
        assertEquals("小明", slot(0).Nick);
        assertEquals("阿强", text(info.get(), R.id.user_nick));
    }

    @Test
    public void wizardNamesMissingFieldAndUnansweredQuestion() {
        signInWithDispenser("厨房");
        Activity wiz2 = next(newUserWizard());
        int[] fields = {R.id.user_nick, R.id.user_age, R.id.user_height, R.id.user_weight};
        String[] missing = {"请填写昵称", "请填写年龄", "请填写身高", "请填写体重"};
        String[] values = {"小明", "30", "170", "60"};
        // Each click of next names the first empty field, in the order nick, age, height, weight,
        // and starts nothing; filling that field moves the next click on to the following one.
        for (int i = 0; i < fields.length; i++) {
            click(wiz2, R.id.next_button);
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(wiz2).peekNextStartedActivityForResult());
            ((EditText) wiz2.findViewById(fields[i])).setText(values[i]);
        }
        Activity wiz3 = next(wiz2);
        // No picture was picked, so the third step starts without an image extra.
        assertFalse(wiz3.getIntent().hasExtra("image"));
        int[] answers = {R.id.q1n, R.id.q2y, R.id.q3n, R.id.q4y, R.id.q5n, R.id.q62};
        for (int i = 0; i < answers.length; i++) {
            click(wiz3, R.id.next_button);
            // The toast numbers questions from 1, so i = 0 names question 1.
            assertEquals("请选择问题" + (i + 1), ShadowToast.getTextOfLatestToast());
            click(wiz3, answers[i]);
        }
        // Answering the last question does not finish the step; only another click of next would.
        assertFalse(wiz3.isFinishing());
    }

    @Test
    public void answersThreeAndFourListItemsAndTickedOnesAreKept() {
        signInWithDispenser("厨房");
        Activity wiz3 = next(fill(next(newUserWizard()), "小明", "30", "170", "60"));
        View panel = wiz3.findViewById(R.id.question6_ext_panel);
        ViewGroup items = (ViewGroup) wiz3.findViewById(R.id.question6_ext_item_panel);
        // Answer 4 of question 6 opens the extra list with five items; answer 1 hides it, and
        // answer 3 shows it again with seventeen items.
        click(wiz3, R.id.q1y, R.id.q2y, R.id.q3y, R.id.q4y, R.id.q5y, R.id.q64);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(5, items.getChildCount());
        assertEquals("肿瘤", ((TextView) items.getChildAt(0)).getText().toString());
        click(wiz3, R.id.q61);
        assertEquals(View.GONE, panel.getVisibility());
        click(wiz3, R.id.q63);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(17, items.getChildCount());
        // Children 0 and 4 of the list shown for answer 3 are ticked, and q6ext keeps their texts
        // in list order.
        items.getChildAt(0).performClick();
        items.getChildAt(4).performClick();
        finishWizard(wiz3);

        UserInfo user = slot(0);
        assertEquals(3, user.q6);
        assertEquals(Arrays.asList("糖尿病", "痛风"), Arrays.asList(user.q6ext));
    }

    /**
     * For a dispenser with no users the main screen starts the wizard by itself, so this waits for
     * that start and launches it with main recorded as caller.
     */
    private Activity newUserWizard() {
        main = openMain().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return forResult(main);
    }

    private static ActivityController<Activity> startMain() {
        ActivityController<Activity> main = openMain();
        // A non-empty volume text shows the main screen has loaded the current user.
        waitFor(() -> !text(main.get(), R.id.userVolume).isEmpty());
        return main;
    }

    private static ActivityController<Activity> openMain() {
        // StartActivity starts the main screen, which follow launches.
        return follow(launch(new Intent(app(), StartActivity.class)).get());
    }

    /**
     * Age, height and answers are fixed, so tests vary only nick and weight.
     */
    private void runWizard(Activity wiz1, String nick, String weight) {
        Activity wiz3 = next(fill(next(wiz1), nick, "30", "170", weight));
        click(wiz3, R.id.q1y, R.id.q2y, R.id.q3y, R.id.q4y, R.id.q5y, R.id.q62);
        finishWizard(wiz3);
    }

    private static Activity fill(Activity wiz2, String nick, String age, String height, String weight) {
        ((EditText) wiz2.findViewById(R.id.user_nick)).setText(nick);
        ((EditText) wiz2.findViewById(R.id.user_age)).setText(age);
        ((EditText) wiz2.findViewById(R.id.user_height)).setText(height);
        ((EditText) wiz2.findViewById(R.id.user_weight)).setText(weight);
        return wiz2;
    }

    private Activity next(Activity step) {
        return forResult(click(step, R.id.next_button));
    }

    private Activity forResult(Activity caller) {
        IntentForResult started = started(caller);
        // Android's plain startActivity uses request code -1, so a negative code means no result
        // could reach the caller.
        assertTrue("not started for a result", started.requestCode >= 0);
        Activity activity = launch(started.intent).get();
        // push puts the pair at the head of the deque, so finishWizard meets the newest step
        // first.
        chain.push(new Activity[]{caller, activity});
        return activity;
    }

    /** Finishes the last step and hands each result back to its caller, as Android would. */
    private void finishWizard(Activity wiz3) {
        click(wiz3, R.id.next_button);
        waitFor(wiz3::isFinishing);
        // Iterating from the head returns results newest first: third step to second, second to
        // first, first to its caller.
        for (Activity[] link : chain) {
            // Every recorded step must have finished by the time the last one has.
            assertTrue(link[1].isFinishing());
            shadowOf(link[0]).receiveResult(link[1].getIntent(), shadowOf(link[1]).getResultCode(), shadowOf(link[1]).getResultIntent());
        }
        waitFor(() -> true);
    }

    /** The next activity the app started; Robolectric lists each start twice, once with its request code. */
    private static IntentForResult started(Activity any) {
        // Takes the application's copy of this start off its queue so it cannot pass for a later
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IntentForResult started = shadowOf(any).getNextStartedActivityForResult();
        assertNotNull("no activity started", started);
        return started;
    }

    private static ActivityController<Activity> follow(Activity from) {
        // Nothing is recorded in chain, so no result is ever handed back to from.
        return launch(started(from).intent);
    }

    private static Activity click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        waitFor(() -> true);
        return activity;
    }

    private static void enter(Activity info, int panel, int field, String value) {
        // The panel opens an AlertDialog holding the edit field; its positive button confirms the
        // text.
        click(info, panel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void pickPicture(Activity screen, int view, File picture) {
        IntentForResult pick = started(click(screen, view));
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the picker with RESULT_OK and the file's Uri.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private File picture() throws IOException {
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 x 30 bitmap, small enough that the upload's scaling shows.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture scaled to 800 x 800, as JPEG at quality 80. */
    private static byte[] uploadOf(File picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Scaling to 800 x 800 ignores the aspect ratio, so 40 x 30 is stretched; for the byte
        // comparison to hold, size, filter flag, format and quality must all match.
        Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.getPath()), 800, 800, true)
                .compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private static Bitmap bitmapOf(View view) {
        // Throws ClassCastException if the drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static byte[] fetch(String url) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().bytes();
        } catch (IOException e) {
            // Rethrown as an AssertionError so that callers fail the test without declaring
            // IOException.
            throw new AssertionError(e);
        }
    }

    /** A user slot (0 to 3) as the dispenser's cloud accepted it. */
    private static UserInfo slot(int index) {
        // Goes through the current session's device on every call, so a polling wait sees updates.
        return SGSession.getCurrentSession().getCurrentDevice().getUser(index);
    }
}
