/*
 * Checks the 推荐有礼 flow. choose opens it from the home menu, taps one choice, opens the screen that
 * choice starts, and checks the link it offers. The QR image is decoded with ZXing to get a short
 * address. A request to that address without following redirects must answer 302 with the full
 * link. Each of the four share icons must send the link. The worker choice also validates and
 * submits a mobile number.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meldarix.kuaixiu.TestSupport;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * 推荐有礼 from the menu and its two choices: 推荐用户 and 推荐师傅.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /** Opens 推荐有礼 from the home screen's menu, taps a choice and checks the link it offers. */
    private static Activity choose(int choice, Class<? extends Activity> screen, String path) throws Exception {
        Activity home = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        home.findViewById(R.id.menu_share).performClick();
        // The share screen is built from the intent that the menu tap started, and the chosen
        // screen likewise from the share screen's intent.
        Activity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        share.findViewById(choice).performClick();
        Intent intent = shadowOf(share).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        String link = RuntimeEnvironment.getApplication().getString(R.string.config_url_base) + path;

        // the QR code holds the short address, which leads to the link
        final ImageView image = (ImageView) activity.findViewById(R.id.image_code);
        // The code image is set asynchronously. The wait ends once it holds a bitmap.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader the image is only the code, with no other content around
        // it. The decoded text is trimmed before use.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText().trim();
        // The decoded text is the failure message, so a wrong code shows what was read.
        assertTrue(code, code.contains("/s/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(code).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertEquals(link, connection.getHeaderField("Location"));

        // four icons, each hands the link to the share sheet
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.container_share)).getChildAt(0);
        assertEquals(4, row.getChildCount());
        for (int i = 0; i < 4; i++) {
            row.getChildAt(i).performClick();
            // Each icon's chooser is read from the application's shadow, and the link must end the
            // wrapped send intent's text.
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        }
        return activity;
    }

    @Test
    public void recommendUserOffersShortenedShareLink() throws Exception {
        String token = TestSupport.login().getToken();
        // The user share link embeds the logged-in token in its path.
        choose(R.id.click_user, ShareUserActivity.class, "wechat/order/package/" + token);
    }

    @Test
    public void recommendWorkerOffersJoinLinkAndRecommendsMobile() throws Exception {
        String token = TestSupport.login().getToken();
        Activity activity = choose(R.id.click_worker, ShareWorkerActivity.class, "other/" + token + "/join");
        EditText phone = (EditText) activity.findViewById(R.id.input_phone);
        // Too short to pass. The check happens on the screen and only shows a toast.
        phone.setText("1390000");
        activity.findViewById(R.id.click_action).performClick();
        assertEquals("手机号不合法", ShadowToast.getTextOfLatestToast());
        // A fresh mobile from newMobile is used. The success toast comes asynchronously, so the
        // test waits for it.
        phone.setText(TestSupport.newMobile());
        activity.findViewById(R.id.click_action).performClick();
        waitFor(() -> "推荐成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
