/*
 * A questionnaire screen for a user profile: six radio questions, where option 3 or option 4 of
 * question 6 shows a panel of checkboxes built from one of two label arrays. On Next it checks
 * that every question is answered and codes each answer as an int. It collects the ticked checkbox
 * labels and merges them with profile values passed in the launching intent. If an image was
 * passed, it uploads a scaled JPEG through the session. It then sends the UserInfo to the current
 * device; on success it selects that user and finishes with RESULT_OK.
 */
package com.sg.ralronex.ui.activity;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;
import com.sg.ralronex.RalroNexDevice;
import com.sg.ralronex.rest.UserInfo;
import com.sg.ralronex.ui.control.AutoLineLayout;
import com.sg.ralronex.uitl.Screen;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import xzy.cloud.DeviceSetValueCallback;
import xzy.cloud.XCloudDevice;

public class UserWiz3Activity extends AppCompatActivity {
    /**
     * Labels for the checkboxes built when option 3 of question 6 is checked; each label's text is
     * what ends up in q6ext, so renaming an entry changes the value sent.
     */
    private static final String[] disease = {"糖尿病", "高血压", "高胆固醇", "高血脂", "痛风", "强直性脊柱炎", "便秘", "慢性胃炎", "脂肪肝",
            "肥胖", "骨质疏松", "肠胃道异常", "肝功能异常", "免疫系统紊乱", "妇科调理", "男科调理", "风湿类风湿"};
    /**
     * Labels used the same way as disease, but when option 4 of question 6 is checked.
     */
    private static final String[] great_disease = {"肿瘤", "白血病", "肝硬化", "帕金森", "多发性硬化"};
    /**
     * Each question has a pair of buttons; on Next the y button codes the answer as 1 and the n
     * button as 2.
     */
    RadioButton q1y, q1n;
    RadioButton q2y, q2n;
    RadioButton q3y, q3n;
    RadioButton q4y, q4n;
    RadioButton q5y, q5n;
    /**
     * The four options of question 6, coded 1 to 4 on Next; only q63 and q64 get listeners,
     * because only they show the extra panel.
     */
    RadioButton q61, q62, q63, q64;
    private float getValueById(int id, String defaultValue) {
        EditText editText = findViewById(id);
        float f = 0.0f;
        String value = editText.getText().toString();
        try {
            f = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            Toast toast = Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT);
            toast.show();
            editText.requestFocus();
        }
        return f;
    }
    private void showMessage() {
    }
    /**
     * Rebuilds the extra panel from great_disease whenever q64 becomes checked; it shares the
     * panel with q63Checked, so whichever of the two was checked last decides which items are
     * shown.
     */
    CompoundButton.OnCheckedChangeListener q64Checked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b){
                findViewById(R.id.question6_ext_panel).setVisibility(View.VISIBLE);
                AutoLineLayout panel = findViewById(R.id.question6_ext_item_panel);
                // Clearing first keeps repeated checks from stacking duplicate items, but it also
                // drops any ticks the user made before.
                panel.removeAllViews();
                for (String q:great_disease) {
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    CheckBox checkBox = new CheckBox(UserWiz3Activity.this);
                    // Padding is 8dp left and right and 5dp top and bottom, converted to pixels
                    // for the current screen.
                    checkBox.setPadding(Screen.dip2px(UserWiz3Activity.this, 8), Screen.dip2px(UserWiz3Activity.this, 5), Screen.dip2px(UserWiz3Activity.this, 8), Screen.dip2px(UserWiz3Activity.this, 5));
                    // With the check mark removed, the checked state is visible only through the
                    // sex_radio background set below.
                    checkBox.setButtonDrawable(null);
                    checkBox.setTextColor(Color.WHITE);
                    // Copies the horizontal text scale of the toggled radio button so the items
                    // match its look.
                    checkBox.setTextScaleX(compoundButton.getTextScaleX());
                    checkBox.setTextSize(14);
                    checkBox.setText(q);
                    checkBox.setLayoutParams(layoutParams);
                    checkBox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    checkBox.setBackground(getResources().getDrawable(R.drawable.sex_radio));
                    panel.addView(checkBox, layoutParams);
                }
                panel.requestLayout();
            }else if (!q63.isChecked() && !q64.isChecked()){
                findViewById(R.id.question6_ext_panel).setVisibility(View.GONE);
            }
            findViewById(R.id.question6_ext_panel).requestLayout();
        }
    };
    /**
     * Same steps as q64Checked, but fills the shared panel from the disease list.
     */
    CompoundButton.OnCheckedChangeListener q63Checked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b){
                findViewById(R.id.question6_ext_panel).setVisibility(View.VISIBLE);
                AutoLineLayout panel = findViewById(R.id.question6_ext_item_panel);
                panel.removeAllViews();
                for (String q:disease
                     ) {
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    CheckBox checkBox = new CheckBox(UserWiz3Activity.this);
                    checkBox.setPadding(Screen.dip2px(UserWiz3Activity.this, 8), Screen.dip2px(UserWiz3Activity.this, 5), Screen.dip2px(UserWiz3Activity.this, 8), Screen.dip2px(UserWiz3Activity.this, 5));
                    checkBox.setButtonDrawable(null);
                    checkBox.setTextColor(Color.WHITE);
                    checkBox.setTextScaleX(compoundButton.getTextScaleX());
                    checkBox.setTextSize(14);
                    checkBox.setText(q);
                    checkBox.setLayoutParams(layoutParams);
                    checkBox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    checkBox.setBackground(getResources().getDrawable(R.drawable.sex_radio));
                    panel.addView(checkBox, layoutParams);
                }
                panel.requestLayout();
            }else if (!q63.isChecked() && !q64.isChecked()){
                findViewById(R.id.question6_ext_panel).setVisibility(View.GONE);
            }
            findViewById(R.id.question6_ext_panel).requestLayout();
        }
    };
    /**
     * Binds every answer button and attaches the two question 6 listeners; the extra panel starts
     * in whatever visibility the layout gives it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_wiz3);
        q1y = findViewById(R.id.q1y);
        q1n = findViewById(R.id.q1n);
        q2y = findViewById(R.id.q2y);
        q2n = findViewById(R.id.q2n);
        q3y = findViewById(R.id.q3y);
        q3n = findViewById(R.id.q3n);
        q4y = findViewById(R.id.q4y);
        q4n = findViewById(R.id.q4n);
        q5y = findViewById(R.id.q5y);
        q5n = findViewById(R.id.q5n);
        q61 = findViewById(R.id.q61);
        q62 = findViewById(R.id.q62);
        q63 = findViewById(R.id.q63);
        q64 = findViewById(R.id.q64);
        q63.setOnCheckedChangeListener(q63Checked);
        q64.setOnCheckedChangeListener(q64Checked);
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each failed check sets a message and returns; the finally block below still runs
                // on that return and shows the message as a toast.
                String whatError = "";
                try {
                    // q6 starts at 0 because the chain of conditionals below keeps its previous
                    // value when an option is not checked.
                    int q1, q2, q3, q4, q5, q6 = 0;
                    ArrayList<String> q6ext = new ArrayList<>();
                    if (!(q1y.isChecked() || q1n.isChecked())) {
                        whatError = "请选择问题1";
                        return;
                    }
                    q1 = q1y.isChecked()?1:2;

                    if (!(q2y.isChecked() || q2n.isChecked())) {
                        whatError = "请选择问题2";
                        return;
                    }
                    q2 = q2y.isChecked()?1:2;

                    if (!(q3y.isChecked() || q3n.isChecked())) {
                        whatError = "请选择问题3";
                        return;
                    }
                    q3 = q3y.isChecked()?1:2;
                    if (!(q4y.isChecked() || q4n.isChecked())) {
                        whatError = "请选择问题4";
                        return;
                    }
                    q4 = q4y.isChecked()?1:2;
                    if (!(q5y.isChecked() || q5n.isChecked())) {
                        whatError = "请选择问题5";
                        return;
                    }
                    q5 = q5y.isChecked()?1:2;
                    if (!(q61.isChecked() || q62.isChecked() || q63.isChecked() || q64.isChecked())) {
                        whatError = "请选择问题6";
                        return;
                    }
                    // Later lines override earlier ones, so if several options read as checked the
                    // highest wins; for example, q62 and q64 both checked gives 4.
                    q6 = q61.isChecked()?1:q6;
                    q6 = q62.isChecked()?2:q6;
                    q6 = q63.isChecked()?3:q6;
                    q6 = q64.isChecked()?4:q6;

                    // collect the ticked disease items shown for answers 3 and 4
                    if (q63.isChecked() || q64.isChecked()){
                        // Every child is cast to CheckBox, which holds because the panel is filled
                        // only by the two listeners above.
                        AutoLineLayout panel = findViewById(R.id.question6_ext_item_panel);
                        for (int i = 0; i < panel.getChildCount(); ++i){
                            CheckBox checkBox = (CheckBox) panel.getChildAt(i);
                            if (checkBox.isChecked())
                                q6ext.add(checkBox.getText().toString());
                        }
                    }

                    UserInfo userInfo = new UserInfo();
                    // Missing extras fall back to sex 1, age, height and weight 0; age is
                    // truncated to an int, so 25.9 becomes 25.
                    userInfo.sex = UserWiz3Activity.this.getIntent().getIntExtra("sex", 1);
                    userInfo.Nick = UserWiz3Activity.this.getIntent().getStringExtra("nick");
                    userInfo.age = (int) UserWiz3Activity.this.getIntent().getFloatExtra("age", 0.0f);
                    userInfo.height = UserWiz3Activity.this.getIntent().getFloatExtra("height", 0.0f);
                    userInfo.weight = UserWiz3Activity.this.getIntent().getFloatExtra("weight", 0.0f);
                    userInfo.q1 = q1;
                    userInfo.q2 = q2;
                    userInfo.q3 = q3;
                    userInfo.q4 = q4;
                    userInfo.q5 = q5;
                    userInfo.q6 = q6;
                    // Yields an empty array when nothing is ticked or when option 1 or 2 was
                    // chosen.
                    userInfo.q6ext = q6ext.toArray(new String[q6ext.size()]);
                    String image = UserWiz3Activity.this.getIntent().getStringExtra("image");
                    RalroNexDevice device = SGSession.getCurrentSession().getCurrentDevice();
                    // Without a UserIndex extra, the profile is written to the device's current
                    // user slot.
                    int index = UserWiz3Activity.this.getIntent().getIntExtra("UserIndex", SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex());
                    // The image extra is a content URI string; with no image, image_url stays
                    // unset and only the other fields are sent.
                    if (image != null) {
                        Uri img_uri = Uri.parse(image);
                        ContentResolver cr = UserWiz3Activity.this.getContentResolver();
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(img_uri));
                            // Scales to exactly 800x800 whatever the source shape, so for example
                            // a 1600x1200 photo is squeezed, not cropped.
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 800, 800, true);
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            try {
                                scaled.compress(Bitmap.CompressFormat.JPEG, 80, os);
                                os.flush();
                                // The session upload returns the URL stored in image_url; if
                                // opening or writing the stream throws, the error is only printed
                                // and the update still goes ahead without it.
                                userInfo.image_url = SGSession.getCurrentSession().update_image(device.deviceId(), index, os.toByteArray());
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Shows a dialog with the dialog_update_user layout while the device update is
                    // pending; both callbacks dismiss it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserWiz3Activity.this, R.style.MessageDialog);
                    builder.setView(R.layout.dialog_update_user);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The result comes back through the callback: success closes this screen,
                    // failure keeps it open so the user can press Next again.
                    device.UpdateUser(index, userInfo, new DeviceSetValueCallback() {
                        @Override
                        public void onSetComplete(XCloudDevice xCloudDevice, String name, Object value) {
                            dialog.dismiss();
                            // Computes the same index as above, with the same fallback, so the
                            // user just written becomes the device's current user.
                            int index = UserWiz3Activity.this.getIntent().getIntExtra("UserIndex", SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex());
                            SGSession.getCurrentSession().getCurrentDevice().setCurrentUser(index);
                            UserWiz3Activity.this.setResult(RESULT_OK);
                            UserWiz3Activity.this.finish();
                        }

                        @Override
                        public void onSetFailure(XCloudDevice xCloudDevice) {
                            Toast toast = Toast.makeText(UserWiz3Activity.this, "设置失败", Toast.LENGTH_LONG);
                            toast.show();
                            dialog.dismiss();
                        }
                    });

                } finally {
                    // whatError is non-empty only when a validation return was taken, so a full
                    // run shows no toast here.
                    if (!whatError.isEmpty()) {
                        Toast.makeText(UserWiz3Activity.this, whatError, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
