/*
 * Drives the account screen end to end under Robolectric. A logged-in user opens it from the home
 * screen's avatar row and is refused a save without a nickname. The user then sets a nickname
 * through the text-editing screen and a picture through the pick-then-crop chain, and saves. Each
 * child screen is built by hand from the intent its parent started, and its result is handed back
 * with receiveResult, so the steps must run in this order. The final checks read both the locally
 * stored user and a fresh backend login, so they show the values reached the server.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Account setup from the menu's avatar row: nickname, picture, save.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void savesNicknameAndPicture() throws Exception {
        // The mobile is kept so that a code can be requested and a second login made at the end.
        String mobile = TestSupport.login().getMobile();
        Activity main = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        main.findViewById(R.id.menu_avatar_layout).performClick();
        Activity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // With no nickname set, saving only shows a toast and starts nothing.
        account.findViewById(R.id.click_next).performClick();
        assertEquals("请设置昵称", ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.layout_nickname).performClick();
        Intent editing = shadowOf(account).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(EditTextActivity.class, editing).setup().get();
        EditText input = (EditText) edit.findViewById(R.id.input_text);
        input.setText("一二三四五六七八九十多余");
        // The input keeps at most ten characters: the twelve typed come back as the first ten,
        // which is the nickname the later checks expect.
        assertEquals("一二三四五六七八九十", input.getText().toString());
        edit.findViewById(R.id.title_bar_text_action).performClick();
        // The edit screen's result intent is given to the account screen as if the system had
        // delivered it.
        shadowOf(account).receiveResult(editing, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        account.findViewById(R.id.layout_avatar).performClick();
        // Item 1 of the avatar dialog starts an activity for result, which the test then answers
        // as a picker with a content uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(account).getNextStartedActivityForResult().intent;
        // Returning the picked uri makes the account screen start a crop whose input data is that
        // same uri.
        assertEquals(picked, crop.getData());
        // The test plays the cropper: it writes a red 300×300 JPEG to the file the crop intent
        // names as its output, then returns OK with no data, so the account screen must read the
        // picture from that file.
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(
                ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);

        account.findViewById(R.id.click_next).performClick();
        // Saving runs asynchronously, and the screen finishes only once it is done, so the test
        // polls rather than idling once.
        waitFor(account::isFinishing);
        User user = User.load(User.class);
        assertEquals("一二三四五六七八九十", user.getNickname());
        try (InputStream in = new URL(user.getAvatarPath()).openStream()) {
            // JPEG data begins with the byte 0xFF, so this shows the avatar URL serves the
            // uploaded JPEG.
            assertEquals(0xFF, in.read());
        }
        // A captcha is requested, and the stubbed SMS text is read with its non-digits stripped to
        // get the login code.
        backend("api/system/captcha", "mobile", mobile);
        String code = JSON.parseObject(backend("stub/sms", "mobile", mobile)).getJSONObject("data")
                .getString("text").replaceAll("\\D", "");
        // The second login returns the member's profile as the server stores it, not the local
        // copy.
        JSONObject stored = JSON.parseObject(backend("api/member/login", "mobile", mobile, "captcha", code))
                .getJSONObject("data");
        assertEquals("一二三四五六七八九十", stored.getString("nickname"));
        assertEquals(user.getAvatarPath(), stored.getString("avatarPath"));
    }
}
