/*
 * Tests the login screen. It checks phone validation, the code request with its countdown,
 * rejection of a wrong code, and filling the code from an incoming SMS broadcast. It then checks
 * the result and the stored user after login, that a member with an unfinished order lands on that
 * order's detail screen, and that the agreement link shows the backend's text in a WebView. The
 * login screen is always reached as a for-result child of the home screen's avatar row while
 * logged out.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Login by SMS code, the unfinished order after login, and the agreement page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginNewActivityTest {

    /** The login screen as the menu's avatar row opens it when logged out. */
    private static Activity open() {
        Activity main = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        main.findViewById(R.id.menu_avatar_layout).performClick();
        // Logged out, the avatar row starts the login screen for result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginNewActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void toastShown(final String text) {
        // The answers to a code request and a login arrive asynchronously, so the test polls for
        // the toast.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks for a code for the mobile and returns the SMS text the backend sent. */
    private static String requestCode(Activity login, String mobile) throws Exception {
        type(login, R.id.input_phone, mobile);
        login.findViewById(R.id.click_code).performClick();
        toastShown("验证码已发送");
        return JSON.parseObject(backend("stub/sms", "mobile", mobile)).getJSONObject("data").getString("text");
    }

    /** An SMS-DELIVER pdu (3gpp, UCS-2) carrying the text. */
    private static byte[] pdu(String text) {
        // The body is the text in UTF-16BE; the header's final byte holds the body's byte length,
        // and the cast keeps only its low eight bits.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 8, (byte) 0x81, 1, (byte) 0x96, 0, 0, 0, 8, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0,
                (byte) body.length};
        // The header is copied first, with the body appended right after it.
        byte[] pdu = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    @Test
    public void codeFromSmsLogsIn() throws Exception {
        Activity login = open();
        TextView button = (TextView) login.findViewById(R.id.click_code);
        // "1234" is rejected as an invalid number before any request is made.
        type(login, R.id.input_phone, "1234");
        button.performClick();
        assertEquals("手机号码不合法", ShadowToast.getTextOfLatestToast());

        String mobile = TestSupport.newMobile();
        String sms = requestCode(login, mobile);
        // During the countdown the button reads "(n)秒后获取" and cannot be clicked.
        assertTrue(button.getText().toString().matches("\\(\\d+\\)秒后获取") && !button.isClickable());
        // Types 000000, or 000001 when the sent text ends in 000000, so the code entered differs
        // from that ending.
        type(login, R.id.input_code, sms.endsWith("000000") ? "000001" : "000000");
        login.findViewById(R.id.title_bar_text_action).performClick();
        toastShown("验证码错误");

        // Delivers the sent text as an incoming SMS so the screen's receiver can fill in the code.
        login.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(sms)}).putExtra("format", "3gpp"));
        // Idling the main looper lets the receiver run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the text's digits are placed in the code field.
        assertEquals(sms.replaceAll("\\D", ""), ((TextView) login.findViewById(R.id.input_code)).getText().toString());
        login.findViewById(R.id.title_bar_text_action).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = User.load(User.class);
        assertEquals(mobile, user.getMobile());
        // A code of 0 from a token-authenticated call shows the backend accepts the saved token.
        assertEquals(0, JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/uncompleted")).getIntValue("code"));

        // After sixty seconds the countdown has ended and the button's label is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", button.getText().toString());
    }

    @Test
    public void loginWithUnfinishedOrderOpensItsStage() throws Exception {
        User member = TestSupport.login();
        // The order is created on the server first; saving an empty User then logs out locally so
        // the login screen opens, while the order stays open on the server.
        String id = JSON.parseObject(backendAs(member.getToken(), "api/member/oauth/order/add", "typeId", "1",
                "city", "成都市", "address", "人民南路1号", "time", "明天上午")).getJSONObject("data").getString("id");
        new User().save();

        Activity login = open();
        // The SMS text's digits are typed as the code.
        type(login, R.id.input_code, requestCode(login, member.getMobile()).replaceAll("\\D", ""));
        login.findViewById(R.id.title_bar_text_action).performClick();
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(OrderDetailOneActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen receives the id of the order created above.
        assertEquals(id, next.getStringExtra(OrderDetail.KEY_ORDER_ID));
    }

    @Test
    public void agreementShowsBackendText() {
        Activity login = open();
        login.findViewById(R.id.click_agreement).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        final WebView view = (WebView) web.findViewById(R.id.webview);
        // The agreement text loads asynchronously, so the test polls until the WebView has been
        // given data.
        waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("手机号仅用于登录和订单联系"));
    }
}
