/*
 * Collects a profile: nickname, sex, age, height, weight and an optional avatar picked from the
 * gallery. The next button checks the fields in order and stops at the first bad one, showing a
 * toast and moving focus to that field. When all fields pass, it puts every value into extras and
 * starts UserWiz3Activity for a result. When that step returns OK, this screen also returns OK and
 * finishes. The picked image is held only as a Uri tag on the avatar view and is forwarded as a
 * string.
 */
package com.sg.ralronex.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.sg.ralronex.R;
import com.sg.ralronex.SGSession;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;

public class UserWiz2Activity extends AppCompatActivity {
    /**
     * Parses the field as a float. When parsing fails it shows errmsg, focuses the field and
     * returns 0, so "" or "abc" give 0 while "1.75" gives 1.75f.
     */
    private float getValueById(int id, String errmsg) {
        EditText edit = (EditText) findViewById(id);
        String text = edit.getText().toString();
        float value = 0;
        try {
            value = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            Toast toast = Toast.makeText(UserWiz2Activity.this, errmsg, Toast.LENGTH_SHORT);
            toast.show();
            edit.requestFocus();
        }

        return value;
    }
    /**
     * Request code 256 marks the image pick. The next step uses 0, so the two results can be told
     * apart.
     */
    final private static int image_reqCode = 256;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == image_reqCode) {
                ContentResolver cr;    //内容解析

                Uri uri = data.getData();
                Log.e("uri", uri.toString());

                // 得到ContentResolver对象
                cr = this.getContentResolver();

                try {
                    // 由图片Uri解析出Bitmap
                    Bitmap bmp = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    CircleImageView imageView = (CircleImageView) findViewById(R.id.user_image);

                    // The tag is what the next button reads to forward the chosen image.
                    imageView.setTag(uri);
                    imageView.setImageBitmap(bmp);

                } catch (FileNotFoundException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
            } else {
                // Any other OK result comes from the next step, started with code 0. This step
                // then closes with OK as well, so the chain of screens unwinds.
                setResult(RESULT_OK);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_wiz2);

        findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                /* 开启Pictures画面Type设定为image */

                intent .setType("image/*");

                /* 使用Intent.ACTION_GET_CONTENT这个Action */

                intent .setAction(Intent.ACTION_GET_CONTENT);

                /* 取得相片后返回本画面 */

                startActivityForResult(intent ,image_reqCode);
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton btn = (RadioButton) findViewById(R.id.sex_woman);
                // The default code is 1, and it becomes 2 only when the woman button is checked.
                // This matches the mapping in UserInfoActivity.
                int sex = 1;
                if (btn.isChecked()) {
                    sex = 2;
                }

                EditText edit = (EditText) findViewById(R.id.user_nick);
                String nick = edit.getText().toString();
                // An empty nick stops here, before any number is parsed.
                if (nick.isEmpty()) {
                    Toast toast = Toast.makeText(UserWiz2Activity.this, "请填写昵称", Toast.LENGTH_SHORT);
                    toast.show();
                    edit.requestFocus();
                } else {
                    float age = getValueById(R.id.user_age, "请输入年龄");

                    // A result of 0 stands both for a typed zero and for text that getValueById
                    // could not parse.
                    if (age == 0) {
                        Toast toast = Toast.makeText(UserWiz2Activity.this, "请填写年龄", Toast.LENGTH_SHORT);
                        toast.show();
                        edit = (EditText) findViewById(R.id.user_age);
                        edit.requestFocus();
                    } else {

                        float height = getValueById(R.id.user_height, "请输入身高");

                        if (height == 0) {
                            Toast toast = Toast.makeText(UserWiz2Activity.this, "请填写身高", Toast.LENGTH_SHORT);
                            toast.show();
                            edit = (EditText) findViewById(R.id.user_height);
                            edit.requestFocus();
                        } else {
                            float weight = getValueById(R.id.user_weight, "请输入体重");

                            if (weight == 0) {
                                Toast toast = Toast.makeText(UserWiz2Activity.this, "请填写体重", Toast.LENGTH_SHORT);
                                toast.show();
                                edit = (EditText) findViewById(R.id.user_weight);
                                edit.requestFocus();
                            } else {
                                Intent intent = new Intent(UserWiz2Activity.this, UserWiz3Activity.class);
                                intent.putExtra("nick", nick);
                                intent.putExtra("sex", sex);
                                // Age, height and weight go in as float extras, so a receiver must
                                // read them with getFloatExtra. sex is an int extra.
                                intent.putExtra("age", age);
                                intent.putExtra("height", height);
                                intent.putExtra("weight", weight);

                                View image = findViewById(R.id.user_image);
                                Uri uri = (Uri) image.getTag();
                                // The image extra is added only when a picture was picked in this
                                // screen.
                                if (uri != null) {
                                    intent.putExtra("image", uri.toString());
                                }
                                // Uses the UserIndex passed to this screen if there is one, and
                                // otherwise the current user index of the current device.
                                int userIndex = getIntent().getIntExtra("UserIndex",
                                        SGSession.getCurrentSession().getCurrentDevice().getCurrentUserIndex());
                                intent.putExtra("UserIndex", userIndex);
                                // Code 0 sends the later OK result to the else branch of
                                // onActivityResult.
                                startActivityForResult(intent, 0);
                            }
                        }
                    }
                }
            }
        });
    }
}
