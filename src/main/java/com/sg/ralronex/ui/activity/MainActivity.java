/*
 * Drives the main screen for the session's current device: a header with the current user, a fill
 * gauge, two filter-level rows, day and week volume charts in a pager, and achievement badges.
 * Each onResume goes through reload to loadDevice, which starts the device if needed and then
 * fills the screen through loadUser and loadDynamicData. After the device starts, change pushes
 * re-run loadDynamicData through the main-thread handler. loadDynamicData also turns per-day
 * statistics into streak and badge flags in the shared achievements object, which shareImage later
 * reads to draw a picture that the share action sends once storage permission is granted.
 */
package com.sg.ralronex.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sg.ralronex.ApplicationContext;
import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.RalroNexDevice;
import com.sg.ralronex.rest.UserInfo;
import com.sg.ralronex.ui.control.DayVolumeChartView;
import com.sg.ralronex.ui.control.VolumeView;
import com.sg.ralronex.ui.control.WeekVolumeChartView;
import com.sg.ralronex.uitl.ParamRunnable;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import xzy.cloud.CLoudPointChangeCallback;
import xzy.cloud.CloudDeviceInitCallback;
import xzy.cloud.Point;
import xzy.cloud.RequestCallback;
import xzy.cloud.StatisticResponse;
import xzy.cloud.StatisticValue;
import xzy.cloud.XCloudDevice;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions in share; onRequestPermissionsResult goes on to
     * shareImage only when the returned code matches it.
     */
    private static final int REQUEST_PERMISSION_SHARE = 99;
    private ChartPagerAdapter chartPagerAdapter;
    /**
     * Held in a field because loadDynamicData also calls onPageSelected directly, outside the
     * pager, to refresh the visible page.
     */
    final   ViewPager.OnPageChangeListener onPageChangeListener =  new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Index 0 is the day page and any other index is the week page. The chart is found through
        // the activity, so findViewById returns null while the page view is not attached, and the
        // request is skipped.
        @Override
        public void onPageSelected(int i) {
            if(i == 0){
                DayVolumeChartView chart = (DayVolumeChartView) findViewById(R.id.dayChart);
                if(chart != null ){
                    chart.getAdapter().requestData();
                }
            }else{
                WeekVolumeChartView chart = (WeekVolumeChartView) findViewById(R.id.weekChart);
                if(chart != null ){
                    chart.getAdapter().requestData();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Flags written by the statistics callback in loadDynamicData and read by shareImage. A single
     * instance lives in the achievements field, so a share shows the result of the most recent
     * statistics load.
     */
    class Achievements{
        // drinking streak and total-day achievement flags
        boolean oneDayStreak = false;
        boolean oneWeekStreak = false;
        boolean oneMonthStreak = false;
        boolean bronzeBadge = false;
        boolean silverBadge = false;
        boolean goldBadge = false;
    }
    final Achievements achievements = new Achievements();

    /**
     * A null or empty URL shows the layout's picture. A bitmap returned directly and one
     * delivered later through the callback are both posted to the view, so the later post wins.
     */
    private void loadUserImage(String image_url,CircleImageView imageView){
        if(image_url==null || image_url.isEmpty()) {
            imageView.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        // Created on the calling thread, which is the main thread here (callers are loadUser and a
        // switchUser dialog), so both posts below set the bitmap on that thread.
        final Handler handler = new Handler();
        final Bitmap bmp = SGSession.getCurrentSession().loadUserImage(
                SGSession.getCurrentSession().getCurrentDevice().deviceId(),
                SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex(),
                image_url,new SGSession.userImageCallback(){

                    // Left empty, so a failed load leaves whatever image the view already shows.
                    @Override
                    public void OnImageError(String error) {

                    }

                    @Override
                    public void OnImageComplete(final Bitmap bmp) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bmp);
                            }
                        });
                    }
                });

        if(bmp!=null){

            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bmp);
                }
            });

        }
    }
    /**
     * Only delegates to loadDevice; onResume goes through it each time the screen comes to the
     * foreground.
     */
    private void reload(){
        loadDevice();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // The toggle is registered as the drawer listener, and syncState aligns its icon with the
        // drawer's current open or closed state.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

       findViewById(R.id.user_panel).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent intent = new Intent(MainActivity.this, UserInfoActivity.class);
               startActivity(intent);
           }
       });

        // Opens a fixed web page in whatever app handles ACTION_VIEW for it.
        findViewById(R.id.aboutPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://www.company.example/sg2.html");
                intent.setData(content_url);
                startActivity(intent);

            }
        });



        // Asks for confirmation before unbinding. The current device is read once, when the button
        // is clicked, and captured for the callback. On success the activity finishes and
        // QCodeActivity starts as a new task; on failure a short toast appears and the screen
        // stays.
        findViewById(R.id.removeDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this );
                final RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
                builder.setMessage("是否解除对" + device.getName()  + "的绑定?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SGSession.getCurrentSession().unbindDevice(device.deviceId(),
                                new SGSession.unbindDeviceCallback() {
                                    @Override
                                    public void OnUnBindDeviceComplete() {
                                        finish();
                                        Intent intent = new Intent(MainActivity.this, QCodeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void OnUnBindDeviceError(String error) {
                                        Toast toast = Toast.makeText(MainActivity.this,"解除失败",Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }) ;
                    }
                });
                // A null listener lets the negative button just close the dialog.
                builder.setNegativeButton("否",null);
                builder.show();
            }
        });

        findViewById(R.id.switch_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchUser();
            }
        });

        findViewById(R.id.bindFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindFilter();
            }
        });


        View haloView = findViewById(R.id.halo);
        Animation aniHalo = AnimationUtils.loadAnimation(this,R.anim.halo);
        haloView.startAnimation(aniHalo);


        // The adapter inflates both chart pages up front. Page 0 is the day chart and page 1 the
        // week chart, matching the index test in onPageSelected.
        chartPagerAdapter = new ChartPagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.volumeChartPager);
        pager.setAdapter(chartPagerAdapter);
        pager.addOnPageChangeListener(onPageChangeListener);

        CircleIndicator circleIndicator  =  (CircleIndicator)findViewById(R.id.indicator);
        circleIndicator.setViewPager(pager);
    }

    /**
     * An offline device gets a toast and nothing else. Otherwise QCodeActivity opens with the
     * IsFilter extra set to true.
     */
    private void bindFilter(){
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();

        if(device.isOffline()){
            Toast toast = Toast.makeText(this,getString(R.string.deivce_is_offline),Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        Intent intent = new Intent(this,QCodeActivity.class);
        intent.putExtra("IsFilter",true);
        startActivity(intent);
    }

    /**
     * Shows filter A's value as five check boxes, one for each threshold 0, 20, 40, 60 and 80 that
     * the value exceeds, and colours every box by range. Example: 50 checks boxes 0, 1 and 2 and,
     * being at least 40, gets the plain point background. 20 checks only box 0 (20 > 20 fails) and
     * turns all boxes yellow, since 20 < 40. 0 checks none and turns them red. Expects at least
     * five CheckBox children.
     */
    private void setFilterA(int value){
        ViewGroup viewGroup  = (ViewGroup) findViewById(R.id.filterAValue);
        // Clearing every box first lets a lower value uncheck boxes that an earlier, higher value
        // left on.
        for(int i = 0;i < viewGroup.getChildCount();i++){
            ((CheckBox)viewGroup.getChildAt(i)).setChecked(false);
        }
        if(value > 0) {
            ((CheckBox) viewGroup.getChildAt(0)).setChecked(true);
        }

        if(value > 20) {
            ((CheckBox) viewGroup.getChildAt(1)).setChecked(true);
        }

        if(value > 40) {
            ((CheckBox) viewGroup.getChildAt(2)).setChecked(true);
        }

        if(value > 60) {
            ((CheckBox) viewGroup.getChildAt(3)).setChecked(true);
        }

        if(value > 80) {
            ((CheckBox) viewGroup.getChildAt(4)).setChecked(true);
        }

        // The colour bands are: below 20 red, 20 to 39 yellow, 40 and up plain. They apply to all
        // children, checked or not.
        if(value < 20){
            for(int i = 0;i < viewGroup.getChildCount();i++){
                viewGroup.getChildAt(i).setBackgroundResource(R.drawable.point_red);
            }
        }else if(value < 40){
            for(int i = 0;i < viewGroup.getChildCount();i++){
                viewGroup.getChildAt(i).setBackgroundResource(R.drawable.point_yellow);
            }
        }else{
            for(int i = 0;i < viewGroup.getChildCount();i++){
                viewGroup.getChildAt(i).setBackgroundResource(R.drawable.point);
            }
        }
    }

    /**
     * Same mapping as setFilterA, applied to the filter B row. Example: 85 exceeds all five
     * thresholds, so every box is checked, with the plain background.
     */
    private void setFilterB(int value){
        ViewGroup viewGroup  = (ViewGroup) findViewById(R.id.filterBValue);
        for(int i = 0;i < viewGroup.getChildCount();i++){
            ((CheckBox)viewGroup.getChildAt(i)).setChecked(false);
        }
        if(value > 0) {
            ((CheckBox) viewGroup.getChildAt(0)).setChecked(true);
        }

        if(value > 20) {
            ((CheckBox) viewGroup.getChildAt(1)).setChecked(true);
        }

        if(value > 40) {
            ((CheckBox) viewGroup.getChildAt(2)).setChecked(true);
        }

        if(value > 60) {
            ((CheckBox) viewGroup.getChildAt(3)).setChecked(true);
        }

        if(value > 80) {
            ((CheckBox) viewGroup.getChildAt(4)).setChecked(true);
        }

        if(value < 20){
            for(int i = 0;i < viewGroup.getChildCount();i++){
                viewGroup.getChildAt(i).setBackgroundResource(R.drawable.point_red);
            }
        }else if(value < 40){
            for(int i = 0;i < viewGroup.getChildCount();i++){
                viewGroup.getChildAt(i).setBackgroundResource(R.drawable.point_yellow);
            }
        }else{
            for(int i = 0;i < viewGroup.getChildCount();i++){
                viewGroup.getChildAt(i).setBackgroundResource(R.drawable.point);
            }
        }
    }

    /**
     * Builds a dialog with four user slots. Each slot that has a UserInfo gets its picture and
     * nickname, and each slot's panel is tagged with its index.
     */
    private void switchUser(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MessageDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View viewInflated = inflater.inflate(R.layout.dialog_swich_user,null,false);
        builder.setView(viewInflated);
        final AlertDialog dialog = builder.create();
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        // Slots are fixed at indexes 0 to 3; the switch maps each index to that slot's image,
        // nickname and panel ids.
        for(int i=0;i < 4;i++){
            UserInfo userInfo = device.getUser(i);
            int userImageId;
            int userNickId;
            int userPanelId;
            switch(i){
                case 0:
                    userImageId = R.id.user1_image;
                    userNickId = R.id.user1_nick;
                    userPanelId = R.id.user1_panel;
                    break;
                case 1:
                    userImageId = R.id.user2_image;
                    userNickId = R.id.user2_nick;
                    userPanelId = R.id.user2_panel;
                    break;
                case 2:
                    userImageId = R.id.user3_image;
                    userNickId = R.id.user3_nick;
                    userPanelId = R.id.user3_panel;
                    break;
                case 3:
                    userImageId = R.id.user4_image;
                    userNickId = R.id.user4_nick;
                    userPanelId = R.id.user4_panel;
                    break;
                default:
                    userImageId = R.id.user1_image;
                    userNickId = R.id.user1_nick;
                    userPanelId = R.id.user1_panel;
                    break;
            }
            CircleImageView imageView = (CircleImageView) viewInflated.findViewById(userImageId);
            TextView textView = (TextView) viewInflated.findViewById(userNickId);
            View view = viewInflated.findViewById(userPanelId);

            // An empty slot keeps the layout's default picture and text.
            if(userInfo != null){
                loadUserImage(userInfo.image_url,imageView);
                textView.setText(userInfo.Nick);
            }

            // The index travels through the view tag because the loop variable i keeps changing
            // and so cannot be captured by the anonymous listener; the listener reads it back as
            // an Integer.
            view.setTag(i);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
                    Integer userIndex = (Integer) v.getTag();
                    // Clicks do nothing while the device has not started, and the dialog stays
                    // open. Once it has started, an empty slot opens UserWiz1Activity for that
                    // index, and a filled slot becomes the current user and the header reloads;
                    // either way the dialog then closes.
                    if(device.isStarted()){
                        UserInfo userInfo =  SGSession.getCurrentSession().getCurrentDevice().getUser(userIndex);
                        if(userInfo == null ){
                            Intent intent = new Intent(ApplicationContext.getInstance(), UserWiz1Activity.class);
                            intent.putExtra("UserIndex",userIndex);

                            startActivity(intent);
                        }else{
                            SGSession.getCurrentSession().getCurrentDevice().setCurrentUser(userIndex);
                            loadUser();
                        }
                        dialog.dismiss();
                    }
                }
            };
            view.setOnClickListener(listener);
        }
        dialog.show();
    }

    /**
     * With no current user, opens UserWiz1Activity for the current index with request code 0, so
     * onActivityResult runs loadUser again afterwards. Otherwise fills the header with nickname,
     * picture, gauge, daily target and QD label. loadDynamicData runs in both cases.
     */
    private void loadUser(){
        RalroNexDevice device  = SGSession.getCurrentSession().getCurrentDevice();
        if(device.getCurrentUser() == null) {
            Intent intent = new Intent(this, UserWiz1Activity.class);
            intent.putExtra("UserIndex", device.getCurrentUserIndex() );
            startActivityForResult(intent,0);
        }else{
            CircleImageView imageView = (CircleImageView) findViewById(R.id.user_image);
            UserInfo user = SGSession.getCurrentSession().getCurrentDevice().getCurrentUser();
            assert user != null;
            TextView textView = (TextView) findViewById(R.id.user_nick);
            textView.setText(user.Nick);

            loadUserImage(user.image_url,imageView);

            VolumeView volumeView = (VolumeView) findViewById(R.id.volumeChart);
            int maxVolume = device.getCurrentMaxVolume();
            int qd = device.getCurrentMaxQD();
            int  volume  = device.getCurrentUserVolume();
            // The gauge takes a percentage. Example: volume 750 of maxVolume 1500 gives 750 /
            // 1500f = 0.5, times 100 = 50. Float division keeps the fraction and the int cast
            // truncates, so 999 of 1500 gives 66.
            volumeView.update((int)(volume / (float) maxVolume * 100));
            volumeView.startAnimation();

            TextView textViewVolume = (TextView) findViewById(R.id.userVolume);
            // Shows the daily target, not the current volume, for example "1500 ml".
            textViewVolume.setText(String.format("%d ml",maxVolume));

            TextView textViewQD = (TextView) findViewById(R.id.user_qd);
            String qdString = "";
            // Codes 1 through 10 each get a fixed label; 0 and any other value leave the field
            // empty.
            switch(qd){
                case 0:
                    qdString = "";
                    break;
                case 1:
                    qdString = "01A";
                    break;
                case 2:
                    qdString = "02B";
                    break;
                case 3:
                    qdString = "03C";
                    break;
                case 4:
                    qdString = "04D";
                    break;
                case 5:
                    qdString = "05E";
                    break;
                case 6:
                    qdString = "06F";
                    break;
                case 7:
                    qdString = "07G";
                    break;
                case 8:
                    qdString = "08H";
                    break;
                case 9:
                    qdString = "09I";
                    break;
                case 10:
                    qdString = "10J";
                    break;

            }
            textViewQD.setText(qdString);
        }


        loadDynamicData();
    }
    /**
     * Refreshes the parts that change with device data: gauge, both filter rows, the visible chart
     * page and the achievement badges. Runs after loadUser, on each device change push, and on
     * resume for an already started device.
     */
    private void loadDynamicData(){
        RalroNexDevice device= SGSession.getCurrentSession().getCurrentDevice();
        VolumeView volumeView = (VolumeView) findViewById(R.id.volumeChart);
        int maxVolume = device.getCurrentMaxVolume();
        int currVolume = device.getCurrentUserVolume();
        volumeView.update((int) (currVolume / (float) maxVolume * 100));
        volumeView.startAnimation();

        setFilterA(device.getFilterA());
        setFilterB(device.getFilterB());
        // Case 0 falls through to default, so every user index takes the same path.
        switch (device.getCurrentUserIndex()){
            case 0:
        default:
            ViewPager pager = (ViewPager) findViewById(R.id.volumeChartPager);
                // Calls the listener directly so whichever chart page is visible requests fresh
                // data.
                onPageChangeListener.onPageSelected(pager.getCurrentItem());

                // Loads per-day statistics for the current user and rebuilds the badges in
                // onComplete. Failure is ignored, which leaves the badges as they were.
                device.loadUserDayVolume(device.getCurrentUserIndex(), new RequestCallback<StatisticResponse>() {
                    @Override
                    public void onComplete(StatisticResponse response) {
                        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
                        achievements.oneDayStreak = achievements.oneWeekStreak = achievements.oneMonthStreak = false;
                        achievements.bronzeBadge = achievements.silverBadge = achievements.goldBadge = false;
                        int count = 0;
                        int streak = 0;
                        // A day counts when its value is above getCurrentMaxQD. streak is the
                        // current run of such days and count is their total. Example with
                        // threshold 3 and values 5, 4, 2, 6: streak goes 1, 2, 0, 1 and count ends
                        // at 3, so only oneDayStreak is set. A streak flag stays set once reached,
                        // even if the run breaks later.
                        for(StatisticValue statisticValue : response.getValues()){
                            if(statisticValue.value() > device.getCurrentMaxQD()){
                                streak++;
                                count++;
                            }else{
                                streak = 0;
                            }
                            if(streak >= 1){
                                // The achievement flags are cleared above, so each response
                                // lights only the badges of the user it was loaded for.
                                achievements.oneDayStreak = true;
                            }
                            if(streak >= 7){
                                achievements.oneWeekStreak = true;
                            }
                            if(streak >= 30){
                                achievements.oneMonthStreak = true;
                            }
                        }
                        // Badges depend on the total of qualifying days, consecutive or not: 30
                        // for bronze, 180 for silver, 365 for gold. Reaching a higher threshold
                        // also sets the lower flags.
                        if(count >= 30){
                            achievements.bronzeBadge = true;
                        }
                        if(count >= 180){
                            achievements.silverBadge = true;
                        }
                        if(count >= 365){
                            achievements.goldBadge = true;
                        }


                        // Images are set through the main-thread handler, whatever thread delivers
                        // onComplete. The flags are read back through getParam()[0], and each one
                        // picks its lit image or its dimmed counterpart.
                        handler.post(new ParamRunnable(achievements) {
                            @Override
                            public void run() {
                                Achievements achievements = (Achievements)getParam()[0];

                                if(achievements.oneDayStreak){
                                    ((ImageView)findViewById(R.id.l1Image)).setImageResource(R.mipmap.l1);
                                }else{
                                    ((ImageView) findViewById(R.id.l1Image)).setImageResource(R.mipmap.l1d);
                                }
                                if(achievements.oneWeekStreak){
                                    ((ImageView)findViewById(R.id.l2Image)).setImageResource(R.mipmap.l2);
                                }else{
                                    ((ImageView)findViewById(R.id.l2Image)).setImageResource(R.mipmap.l2d);
                                }
                                if(achievements.oneMonthStreak){
                                    ((ImageView)findViewById(R.id.l3Image)).setImageResource(R.mipmap.l3);
                                }else{
                                    ((ImageView)findViewById(R.id.l3Image)).setImageResource(R.mipmap.l3d);
                                }
                                if(achievements.bronzeBadge){
                                    ((ImageView)findViewById(R.id.t1Image)).setImageResource(R.mipmap.bronze);
                                }else{
                                    ((ImageView)findViewById(R.id.t1Image)).setImageResource(R.mipmap.bronzed);
                                }
                                if(achievements.silverBadge){
                                    ((ImageView)findViewById(R.id.t2Image)).setImageResource(R.mipmap.silver);
                                }else{
                                    ((ImageView)findViewById(R.id.t2Image)).setImageResource(R.mipmap.silverd);
                                }
                                if(achievements.goldBadge){
                                    ((ImageView)findViewById(R.id.t3Image)).setImageResource(R.mipmap.gold);
                                }else{
                                    ((ImageView)findViewById(R.id.t3Image)).setImageResource(R.mipmap.goldd);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });
                break;
        }
    }
    /**
     * Does nothing while the device is already starting. A device that is not started is started,
     * and one already started fills the screen at once.
     */
    private void loadDevice(){
        final RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        assert device!=null;
        if(!device.isStarting()) {
            if (!device.isStarted()) {
                // On success, registers pointChangeCallback so later changes refresh the data,
                // then fills the screen on the main thread. On failure, shows a dialog whose OK
                // button calls loadDevice again, with no limit on retries.
                device.start(new CloudDeviceInitCallback() {
                    @Override
                    public void onInitComplete(XCloudDevice xCloudDevice) {
                        xCloudDevice.setChangeCallback(pointChangeCallback);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadUser();
                                RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();

                                setFilterA(device.getFilterA());
                                setFilterB(device.getFilterB());

                            }
                        });
                    }

                    @Override
                    public void onInitFailure(XCloudDevice xCloudDevice, String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage("获取设备失败，点击确定重试");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadDevice();
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                });
            } else {
                // The device is already running, so no start callback will come; the screen is
                // filled directly.
                loadUser();
                setFilterA(device.getFilterA());
                setFilterB(device.getFilterB());
                loadDynamicData();
            }
        }
    }
   /**
    * Created while the activity is constructed, on the main thread, so every post to it runs
    * there. Field initializers run before any method can be called, so its place after the methods
    * that use it does not matter.
    */
   private final Handler handler = new Handler();
   /**
    * Posts instead of calling loadDynamicData directly, so views are touched only on the handler's
    * thread, whichever thread reports the change. The points passed in are not read; each change
    * reloads everything from the device object.
    */
   private final CLoudPointChangeCallback pointChangeCallback = new CLoudPointChangeCallback() {
       @Override
       public void onDeviceChanged(XCloudDevice xCloudDevice, Point[] points) {
           handler.post(new Runnable() {
               @Override
               public void run() {
                    loadDynamicData();
               }
           });
       }
   };

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the first display also loads through here, as does every
        // later return to the foreground.
        reload();
    }

    /**
     * Any result reloads the user, whatever the request or result code. After the wizard this
     * shows the new user, or opens the wizard again if the slot is still empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadFragment();
        loadUser();
    }

    /**
     * Has no body; onActivityResult calls it before loadUser.
     */
    private void loadFragment(){
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        boolean handled = false;
        // The share item is handled here; every other item goes to the superclass.
        if (id == R.id.action_share) {
            share();
            handled = true;
         }else {
            handled = super.onOptionsItemSelected(item);
        }
         return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the share request with its first permission granted leads to shareImage. Every
        // other outcome, an interrupted request with no results among them, shows the
        // storage-permission toast.
        if(requestCode == REQUEST_PERMISSION_SHARE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            shareImage();
        }else{
            Toast toast = Toast.makeText(this,"请打开APP存储权限", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * ascent is negative and descent positive, so the difference is the full line height; for
     * example, ascent -60 and descent 16 give 76.
     */
    private  float getTextHeight(Paint paint){
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }
    /**
     * Draws a summary on a copy of share_bg, saves it as a PNG at the external storage root and
     * hands it to a chooser for ACTION_SEND. Centred text runs down from y = 340: completion
     * heading, a short line, the daily target, then an optional achievement picture and its
     * caption.
     */
    private  void  shareImage(){
        RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
        int maxVolume = device.getCurrentMaxVolume();
        Bitmap  shareImg = BitmapFactory.decodeResource(getResources(), R.mipmap.share_bg);
        // The decoded resource may be immutable; a mutable copy gives the Canvas a bitmap it can
        // draw on.
        shareImg = shareImg.copy(Bitmap.Config.ARGB_8888 , true );
         float imageWidth = shareImg.getWidth();
        // y is an int, so each += with a float height truncates; for example, 340 + 82.5 + 50
        // gives 472.
        int y = 340;
         Canvas canvas  = new Canvas(shareImg);

        TextPaint paint1 = new TextPaint();
        paint1.setTextAlign(Paint.Align.CENTER);
        paint1.setAntiAlias(true);
        paint1.setColor(Color.WHITE);
        paint1.setTextSize(70);
        Typeface typeface1 = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
        paint1.setTypeface(typeface1);

        Paint.FontMetrics fontMetrics = paint1.getFontMetrics();

        TextPaint paint2 = new TextPaint();
        paint2.setTextAlign(Paint.Align.CENTER);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        paint2.setTextSize(40);
        Typeface typeface2 = Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL);
        paint2.setTypeface(typeface2);
        Paint.FontMetrics fontMetrics2 = paint2.getFontMetrics();


        TextPaint paint3 = new TextPaint();
        paint3.setTextAlign(Paint.Align.CENTER);
        paint3.setAntiAlias(true);
        paint3.setColor(Color.WHITE);
        paint3.setTextSize(40);
        Typeface typeface3 = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
        paint3.setTypeface(typeface3);
        Paint.FontMetrics fontMetrics3 = paint3.getFontMetrics();

        Paint paintLine = new Paint();
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeWidth(4);
        String headString = "已完成今日饮水量";

        // The heading defaults to the completed text and switches when the current volume is below
        // the daily target.
        if(device.getCurrentUserVolume()  < maxVolume){
            headString = "未完成今日饮水量";
        }
        // The baseline is y plus the full text height (ascent is negative), so the text sits below
        // y with room under it.
        canvas.drawText(headString,imageWidth / 2,y -fontMetrics.ascent + fontMetrics.descent,paint1);
        y+=getTextHeight(paint1) + 50;

        int lineWidth = 100;
        canvas.drawLine(imageWidth / 2 - lineWidth,y,imageWidth / 2 + lineWidth,y,paintLine);
        y+=25;
        String needNumberString = String.format("今日所需饮水量为 %d ml",device.getCurrentMaxVolume());
        canvas.drawText(needNumberString,imageWidth / 2 ,y -fontMetrics2.ascent + fontMetrics2.descent,paint2);
        y+=(getTextHeight(paint2) + 70);

        Bitmap bitmap = null;

        // Only the highest achievement is shown, checked in the order gold, silver, bronze, month,
        // week, day. headString is reused as its caption. With no achievement, no picture is drawn
        // and only the fallback caption appears.
        if(achievements.goldBadge){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.st3);
            headString = "已获得饮水金牌奖章";
        }else if(achievements.silverBadge){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.st2);
            headString = "已获得饮水银牌奖章";
        }else if(achievements.bronzeBadge){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.st1);
            headString = "已获得饮水铜牌奖章";
        }else if(achievements.oneMonthStreak){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.s3);
            headString = "已饮水一个月";
        }else if(achievements.oneWeekStreak){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.s2);
            headString = "已饮水一周";
        }else if(achievements.oneDayStreak){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.s1);
            headString = "已饮水一天";
        }else{
            headString = "还没开始喝呢";
        }

        // The picture is centred horizontally, and y moves down by its height so the caption goes
        // below it.
        if (bitmap != null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true); // 去掉锯齿
            canvas.drawBitmap(bitmap, imageWidth / 2 - bitmap.getWidth() / 2, y, paint);
            y+=bitmap.getHeight();
        }
        canvas.drawText(headString,imageWidth / 2 ,y -fontMetrics3.ascent + fontMetrics3.descent, paint3);


        // The file name is fixed, so each share deletes and rewrites the previous picture.
        File file = new File(Environment.getExternalStorageDirectory()  + "/sg_share.png");
        if(file.exists()){
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            if(shareImg.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // The chooser lets the user pick the receiving app. The subject and the chooser title both
        // use the activity title, and the body text is empty.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        Uri u = Uri.fromFile(file);
        intent.putExtra(Intent.EXTRA_STREAM, u);
        intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getTitle()));
    }
    /**
     * From API 23, storage write permission is checked at runtime. If it is not granted yet, the
     * request is made and the method returns; shareImage then runs from
     * onRequestPermissionsResult. Below API 23 the install-time grant applies and the image is
     * shared at once.
     */
    @SuppressLint("WrongConstant")
    private void share(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION_SHARE);
                return;
            }
            shareImage();

        }else{

            shareImage();
         }
    }

    /**
     * Holds the two chart page views for the pager's whole life. Pages are added to and removed
     * from the container but never re-inflated, so a chart keeps its state between visits. Being
     * static, it keeps no activity reference; the context is used only for inflating.
     */
    private static class ChartPagerAdapter extends PagerAdapter {
        ArrayList<View> list = new ArrayList<>();
        ChartPagerAdapter(Context context){
            LayoutInflater inflater = LayoutInflater.from(context);
            list.add(inflater.inflate(R.layout.view_day_chart,null));
            list.add(inflater.inflate(R.layout.view_week_chart,null));
        }
        @Override
        public void setPrimaryItem (ViewGroup container, int position, Object object){
            super.setPrimaryItem(container,position,object);
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return list.indexOf(object);
        }

        /**
         * Adds the stored view for the position and returns that view as its key. Only the day
         * page has a dayChart, so only it requests data here; the week chart loads through
         * onPageSelected.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = list.get(position);
            container.addView(view);

            DayVolumeChartView chart = (DayVolumeChartView) view.findViewById(R.id.dayChart);
            if(chart != null ){
                chart.getAdapter().requestData();
            }

             return view;
        }

        /**
         * Removes the view from the container but keeps it in the list, so instantiateItem can add
         * the same view back later.
         */
        @Override
        public void destroyItem(ViewGroup container,int position,Object object) {
            View view  = list.get(position);
            container.removeView(view);
        }
        /**
         * Key and view are the same object, because instantiateItem returns the view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
   }

}
