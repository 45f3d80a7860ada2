/*
 * Shows and edits the profile of the current device's current user, read from SGSession, and
 * handles logout. onResume calls reload, which fills the nick, sex, age, height and weight labels
 * and the avatar from that UserInfo. Each edit panel opens a dialog. On OK the dialog changes a
 * field on that same UserInfo object in place, sends the object through updateUser and rewrites
 * the matching label at once, without waiting for the device's reply. A picked gallery image comes
 * back in onActivityResult, where it is scaled, compressed and handed to the session. The returned
 * string is saved as image_url through updateUser.
 */
package com.sg.ralronex.ui.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.RalroNexDevice;
import com.sg.ralronex.rest.UserInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import xzy.cloud.DeviceSetValueCallback;
import xzy.cloud.XCloudDevice;

public class UserInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);

        // Asks the system for any content of an image type. onActivityResult accepts every
        // RESULT_OK as the picked image and does not check request code 1.
        findViewById(R.id.user_image_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                /* 开启Pictures画面Type设定为image */

                intent .setType("image/*");

                /* 使用Intent.ACTION_GET_CONTENT这个Action */

                intent .setAction(Intent.ACTION_GET_CONTENT);

                /* 取得相片后返回本画面 */

                startActivityForResult(intent ,1);
            }
        });

        // Logout asks for confirmation first. The negative button has a null listener, so it only
        // dismisses the dialog.
        findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
                builder.setMessage("是否要退出登录?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session is ended before StartActivity is launched in a cleared
                        // task, so Back cannot return to the profile or the main screen.
                        SGSession.getCurrentSession().kill();
                        Intent intent = new Intent(UserInfoActivity.this, StartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setNegativeButton("否", null);
                builder.show();
            }
        });

        findViewById(R.id.user_nick_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SGSession session = SGSession.getCurrentSession();
                // The user is fetched when the panel is clicked, so the dialog edits the same
                // object that reload displayed, and the OK handler writes to it directly.
                final UserInfo user = session.getCurrentDevice().getCurrentUser();

                AlertDialog.Builder b = new AlertDialog.Builder(UserInfoActivity.this);
                LayoutInflater layoutInflater = LayoutInflater.from(UserInfoActivity.this);
                View view = layoutInflater.inflate(R.layout.dialog_nick_name, null, false);
                final EditText input = (EditText) view.findViewById(R.id.user_nick);
                // The field is prefilled with the current value and fully selected, so typing
                // replaces it instead of appending to it.
                input.setText(user.Nick);
                input.selectAll();
                b.setView(view);
                b.setTitle(getString(R.string.user_wiz2_name_hint));
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is trimmed, so an entry of only spaces counts as empty and the user
                        // is left untouched.
                        String nick = input.getText().toString().trim();
                        if (nick.isEmpty()) {
                            Toast toast = Toast.makeText(UserInfoActivity.this, "昵称未填写", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // The in-memory UserInfo changes first and is then sent. The label
                            // below is set right after the send starts, not in onSetComplete.
                            user.Nick = nick;
                            updateUser(user);
                            ((TextView) findViewById(R.id.user_nick)).setText(user.Nick);
                        }
                    }
                });

                AlertDialog ad = b.create();
                ad.show();
            }
        });

        findViewById(R.id.user_age_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SGSession session = SGSession.getCurrentSession();
                final UserInfo user = session.getCurrentDevice().getCurrentUser();

                AlertDialog.Builder b = new AlertDialog.Builder(UserInfoActivity.this);
                LayoutInflater layoutInflater = LayoutInflater.from(UserInfoActivity.this);
                View view = layoutInflater.inflate(R.layout.dialog_age_name, null, false);
                final EditText input = (EditText) view.findViewById(R.id.user_age);
                // age is an int, so an age of 30 is prefilled as "30".
                input.setText(String.valueOf(user.age));
                input.selectAll();
                b.setView(view);
                b.setTitle(getString(R.string.user_wiz2_age_hint));
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String age = input.getText().toString().trim();
                        if (age.isEmpty()) {
                            Toast toast = Toast.makeText(UserInfoActivity.this, "年龄未填写", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // The trimmed text is parsed as an int, so " 42 " becomes 42 before
                            // the whole user is sent.
                            user.age = Integer.parseInt(age);
                            updateUser(user);
                            ((TextView) findViewById(R.id.user_age)).setText(String.valueOf(user.age));
                        }
                    }
                });

                AlertDialog ad = b.create();
                ad.show();
            }
        });

        findViewById(R.id.user_sex_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
                builder.setTitle("性别");
                final UserInfo user = SGSession.getCurrentSession().getCurrentDevice().getCurrentUser();
                // The stored code maps onto the list position: sex 1 preselects item 0 (男), and
                // any other value, such as 0 or 2, preselects item 1 (女).
                int index = user.sex == 1 ? 0 : 1;
                builder.setSingleChoiceItems(new String[]{"男", "女"}, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 stores sex 1 and item 1 stores sex 2. The value is written to
                        // user as soon as an item is tapped, and only the OK button sends it.
                        user.sex = which + 1;
                    }
                });

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The label shows 女 only for code 2, the same rule reload uses.
                        updateUser(user);
                        ((TextView) findViewById(R.id.user_sex)).setText(user.sex == 2 ? "女" : "男");
                    }
                }).setNegativeButton("取消", null);

                builder.show();
            }
        });

        findViewById(R.id.user_height_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SGSession session = SGSession.getCurrentSession();
                final UserInfo user = session.getCurrentDevice().getCurrentUser();

                AlertDialog.Builder b = new AlertDialog.Builder(UserInfoActivity.this);
                LayoutInflater layoutInflater = LayoutInflater.from(UserInfoActivity.this);
                View view = layoutInflater.inflate(R.layout.dialog_height_name, null, false);
                final EditText input = (EditText) view.findViewById(R.id.user_height);
                // height is a float, so a height of 170 is prefilled as "170.0".
                input.setText(String.valueOf(user.height));
                input.selectAll();
                b.setView(view);
                b.setTitle(getString(R.string.user_wiz2_height_hint));
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String height = input.getText().toString().trim();
                        if (height.isEmpty()) {
                            Toast toast = Toast.makeText(UserInfoActivity.this, "身高未填写", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // Text such as "172.5" becomes 172.5f, and the label then shows
                            // "172.5cm".
                            user.height = Float.parseFloat(input.getText().toString());
                            updateUser(user);
                            ((TextView) findViewById(R.id.user_height)).setText(String.valueOf(user.height) + "cm");
                        }
                    }
                });

                AlertDialog ad = b.create();
                ad.show();
            }
        });

        findViewById(R.id.user_weight_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SGSession session = SGSession.getCurrentSession();
                final UserInfo user = session.getCurrentDevice().getCurrentUser();

                AlertDialog.Builder b = new AlertDialog.Builder(UserInfoActivity.this);
                LayoutInflater layoutInflater = LayoutInflater.from(UserInfoActivity.this);
                View view = layoutInflater.inflate(R.layout.dialog_weight_name, null, false);
                final EditText input = (EditText) view.findViewById(R.id.user_weight);
                input.setText(String.valueOf(user.weight));
                input.selectAll();
                b.setView(view);
                b.setTitle(getString(R.string.user_wiz2_weight_hint));
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String weight = input.getText().toString().trim();
                        if (weight.isEmpty()) {
                            Toast toast = Toast.makeText(UserInfoActivity.this, "体重未填写", Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // Text such as "65" becomes 65.0f, shown as "65.0kg".
                            user.weight = Float.parseFloat(input.getText().toString());
                            updateUser(user);
                            ((TextView) findViewById(R.id.user_weight)).setText(String.valueOf(user.weight) + "kg");
                        }
                    }
                });

                AlertDialog ad = b.create();
                ad.show();
            }
        });

        findViewById(R.id.rewiz_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the profile setup from its first step. No extras are passed.
                Intent intent = new Intent(UserInfoActivity.this, UserWiz1Activity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload runs on every resume, so values changed on other screens appear again when the
        // user returns here.
        reload();
    }

    private void reload() {
        // Every field of the current user is read again from the session, rather than from state
        // stored in this activity.
        final CircleImageView imageView = (CircleImageView) findViewById(R.id.user_image);
        UserInfo user = SGSession.getCurrentSession().getCurrentDevice().getCurrentUser();
        // With no current user the method returns early and the layout keeps whatever it last
        // showed.
        if (user == null)
            return;

        ((TextView) findViewById(R.id.user_nick)).setText(user.Nick);
        // An avatar is requested only when image_url is non-null and non-empty. Otherwise the
        // image view keeps its current picture.
        if (user.image_url != null && !user.image_url.isEmpty()) {
            // The Handler is created here on the UI thread, so OnImageComplete can hand its bitmap
            // back to that thread whichever thread it runs on.
            final Handler handler = new Handler();
            // loadUserImage takes the device id, the user index and the URL. A non-null return
            // value is shown at once below, and the callback may set the image again when it
            // completes.
            Bitmap bitmap = SGSession.getCurrentSession().loadUserImage(SGSession.getCurrentSession().getCurrentDevice().deviceId(),
                    SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex(),
                    user.image_url, new SGSession.userImageCallback() {
                        @Override
                        public void OnImageComplete(final Bitmap bitmap) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }

                        // Load errors are ignored, so the view keeps its previous picture.
                        @Override
                        public void OnImageError(String s) {

                        }
                    });

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        ((TextView) findViewById(R.id.user_sex)).setText(user.sex == 2 ? "女" : "男");
        ((TextView) findViewById(R.id.user_age)).setText(String.valueOf(user.age));
        ((TextView) findViewById(R.id.user_height)).setText(String.valueOf(user.height) + "cm");
        ((TextView) findViewById(R.id.user_weight)).setText(String.valueOf(user.weight) + "kg");
    }

    /**
     * Sends the whole UserInfo to the device under the current user index. Success does nothing
     * further, and failure only shows a long toast.
     */
    private void updateUser(UserInfo user) {
        RalroNexDevice dev = SGSession.getCurrentSession().getCurrentDevice();
        int index = SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex();
        dev.UpdateUser(index, user, new DeviceSetValueCallback() {
            @Override
            public void onSetComplete(XCloudDevice xCloudDevice, String s, Object o) {

            }

            @Override
            public void onSetFailure(XCloudDevice xCloudDevice) {
                Toast toast = Toast.makeText(UserInfoActivity.this, "设置失败", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and requestCode is not checked, so any OK result is treated
        // as a picked image.
        if (resultCode == RESULT_OK) {
            ContentResolver cr;    //内容解析

            Uri uri = data.getData();
            Log.e("uri", uri.toString());

            // 得到ContentResolver对象
            cr = this.getContentResolver();

            try {
                // 由图片Uri解析出Bitmap
                Bitmap bmp = BitmapFactory.decodeStream(cr.openInputStream(uri));
                CircleImageView imageView = (CircleImageView) findViewById(R.id.user_image);

                // The picked Uri is kept on the view as its tag. The decoded bitmap is shown right
                // away, before the upload.
                imageView.setTag(uri);
                imageView.setImageBitmap(bmp);
                RalroNexDevice dev = SGSession.getCurrentSession().getCurrentDevice();
                int user_index = SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex();
                // Scales to exactly 800×800 whatever the source shape, so a 1600×1200 photo is
                // squeezed to a square. The final true turns on filtering for smoother scaling.
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, 800, 800, true);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    // Encodes as JPEG at quality 80 into an in-memory buffer.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.flush();
                    UserInfo user = SGSession.getCurrentSession().getCurrentDevice().getCurrentUser();
                    // update_image receives the JPEG bytes with the device id and user index. The
                    // string it returns becomes image_url, which updateUser then sends with the
                    // rest of the profile.
                    user.image_url = SGSession.getCurrentSession().update_image(dev.deviceId(), user_index, os.toByteArray());
                    updateUser(user);
                    os.close();
                } catch (IOException e) {
                    // Errors from flush or close are printed and nothing more is done.
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                // A Uri the resolver cannot open is logged, and the avatar stays unchanged.
                Log.e("Exception", e.getMessage(), e);
            }
        }
        // The superclass is called for every result, after this method's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
