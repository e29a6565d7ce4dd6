/*
 * Follows an order through OrderDetailOne to OrderDetailFour, and checks the pay dialog's rules
 * and the alarm receiver. The post helper sends a real multipart request to create the order with
 * one picture, and it sets the user, order and id that every other helper needs. The open helper
 * builds a screen and waits for its content view. The next helper waits for the screen another one
 * starts and opens it. The payDialog helper reopens the dialog until coupons have loaded. Stage
 * changes are driven by backend state changes, a screen tap or an order push broadcast.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;
import cn.galletor.kuaixiu.wxapi.WXPayEntryActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * An order followed through its four screens, the pay dialog's rules, and the alarm receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    /**
     * The user, order and id fields below are all set by post, so each test must call post,
     * directly or through inRepair, before any other helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private User user;
    private JSONObject order;
    private String id;

    private static JSONObject data(String answer) {
        // Unwraps the "data" object that wraps each answer from the backend.
        return JSON.parseObject(answer).getJSONObject("data");
    }

    /** A new member posts an order in 成都市 of type 1 (水电维修) or 2 (家电维修: 50 yuan, door fee 20), with a picture. */
    private void post(String typeId) throws Exception {
        user = TestSupport.login();
        // Only the city needs URL encoding. The order time is one day ahead (86400000 ms).
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.config_url_base) + "api/member/oauth/order/add?city="
                + URLEncoder.encode("成都市", "UTF-8") + "&typeId=" + typeId + "&address=No.1&description=leaking&latitude=30.6&longitude=104&time="
                + (System.currentTimeMillis() + 86400000L)).openConnection();
        c.setRequestProperty("token", user.getToken());
        // The boundary "b" must match the "--b" delimiters and the closing "--b--" written into
        // the body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        // Needed before getOutputStream, since the request carries a body.
        c.setDoOutput(true);
        // A single part named "file" holding three bytes as a.png; the first test expects exactly
        // this one picture on the screen.
        c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\npng\r\n--b--\r\n".getBytes());
        // Reading the input stream sends the request and waits for the answer, which is then
        // decoded as UTF-8.
        order = data(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        id = order.getString("id");
    }

    private JSONObject held() throws Exception {
        return data(backendAs(user.getToken(), "api/member/oauth/order/details", "orderId", id));
    }

    /** Opens an order screen with the intent KuaixiuActivityBase.orderDetail builds; waits for the order. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The content view turns visible only once the order has loaded, so the tests never read
        // empty labels.
        waitFor(() -> controller.get().findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return controller;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return open(screen, new Intent(app, screen).putExtra(OrderDetail.KEY_ORDER_ID, id));
    }

    /** `from` opens `screen` next. */
    private void next(Activity from, Class<? extends Activity> screen) {
        // Peeking does not remove the intent, so the poll can repeat; getNextStartedActivity then
        // takes it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        open(screen, intent);
    }

    private static String text(Object in, int id) {
        // Lets the same helper read labels both from dialogs and from screens.
        View view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(Dialog dialog, int list, int position) {
        ((ListView) dialog.findViewById(list)).performItemClick(null, position, position);
    }

    private static void closes(Activity screen) {
        waitFor(() -> {
            // Each poll advances the looper by 500 ms so delayed work, such as a progress dialog
            // closing, can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen.isFinishing();
        });
    }

    @Test
    public void waitingShowsTheOrderAndATapMovesItToStageTwoOnceAssigned() throws Exception {
        post("1");
        TimeZone zone = TimeZone.getDefault(); // the master count shows 9:00-21:00 local time: make it noon
        // The offset is 12 minus the current UTC hour, so local time is noon. For example, 15:00
        // UTC gives UTC-3, so it is 12:00 locally. The offset always stays within -11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).getHour())));
        Activity one = open(OrderDetailOneActivity.class).get();
        // Restored right after the screen is built, once the count text has been worked out.
        TimeZone.setDefault(zone);
        // Joins the name, address, description and time labels so one assertion covers all four.
        assertEquals("水电维修 No.1 leaking " + order.getString("comeDate"), text(one, R.id.label_name) + " "
                + text(one, R.id.label_address) + " " + text(one, R.id.label_description) + " " + text(one, R.id.label_time));
        // The first child of the images container holds one view per picture, and the order was
        // posted with one.
        assertEquals(1, ((ViewGroup) ((ViewGroup) one.findViewById(R.id.images)).getChildAt(0)).getChildCount());
        assertTrue(text(one, R.id.label_count).contains("找到" + order.getIntValue("masterCount") + "个师傅"));
        backend("stub/order/assign", "orderId", id);
        // The master is assigned only now, so the tap on the top container finds the new state.
        // The 2-second idle lets the reload run.
        one.findViewById(R.id.container_top).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        next(one, OrderDetailTwoActivity.class);
    }

    @Test
    public void waitingCancelsWithAChosenReason() throws Exception {
        post("1");
        Activity one = open(OrderDetailOneActivity.class).get();
        one.findViewById(R.id.title_bar_text_action).performClick();
        Dialog cancel = dialog();
        cancel.findViewById(R.id.click_submit).performClick();
        assertEquals("选择取消原因", ShadowToast.getTextOfLatestToast());
        choose(cancel, R.id.list_reason, 1);
        cancel.findViewById(R.id.click_submit).performClick();
        closes(one);
        assertEquals("CANCELLED", held().getString("status"));
    }

    @Test
    public void assignedShowsTheMasterAndThePushMovesItToStageThree() throws Exception {
        post("1");
        backend("stub/order/assign", "orderId", id);
        Activity two = open(OrderDetailTwoActivity.class).get();
        assertEquals(held().getString("workerName"), text(two, R.id.label_worker_name));
        backend("stub/order/process", "orderId", id);
        // Without a PushMessage extra the receiver ignores the broadcast, so the screen stays on
        // stage two.
        two.sendBroadcast(new Intent("com.meldarix.kuaixiu.ACTION.ORDER")); // no message: ignored
        shadowOf(Looper.getMainLooper()).idle();
        PushMessage push = new PushMessage();
        // The push names this order by its numeric id and gives the PROCESS status, which moves
        // the screen to stage three.
        push.orderId = Long.parseLong(id);
        push.status = "PROCESS";
        two.sendBroadcast(new Intent("com.meldarix.kuaixiu.ACTION.ORDER").putExtra(PushMessage.class.getName(), push));
        next(two, OrderDetailThreeActivity.class);
    }

    /** Stage three of a 家电维修 order in repair, the member holding coupons of those fees. */
    private Activity inRepair(int... coupons) throws Exception {
        // Type 2 has a price of 50 and a door fee of 20; the pay and cancel amounts below follow
        // from these.
        post("2");
        backend("stub/order/assign", "orderId", id);
        backend("stub/order/process", "orderId", id);
        for (int fee : coupons) {
            backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "" + fee);
        }
        return open(OrderDetailThreeActivity.class).get();
    }

    /** The pay dialog, opened again until the coupons (loaded beside the order) are in. */
    private static Dialog payDialog(Activity three, boolean coupons) {
        waitFor(() -> {
            three.findViewById(R.id.click_action).performClick();
            // When coupons are expected, the dialog is ready only once its coupon info stops
            // reading "没有优惠券". Without coupons, the first dialog is accepted.
            boolean ready = !coupons || !text(dialog(), R.id.label_coupon_info).equals("没有优惠券");
            if (!ready) {
                // Closes the stale dialog so the next tap builds a new one with the coupons
                // loaded.
                dialog().findViewById(R.id.click_quit).performClick();
            }
            return ready;
        });
        return dialog();
    }

    @Test
    public void inRepairPaysARaisedPriceInCashAndMovesToStageFour() throws Exception {
        Activity three = inRepair();
        Dialog pay = payDialog(three, false);
        // Position 2 of the pay list is cash; position 1 is WeChat and position 0 is Alipay.
        choose(pay, R.id.list_pay, 2);
        ((EditText) pay.findViewById(R.id.input_price)).setText("60");
        assertEquals("需现金支付60.00元", text(pay, R.id.click_pay_action));
        pay.findViewById(R.id.click_pay_action).performClick();
        next(three, OrderDetailFourActivity.class);
        // Joins status and price so one assertion checks that the raised price was saved.
        assertEquals("PAID 60", held().getString("status") + " " + held().getIntValue("price"));
    }

    @Test
    public void inRepairAlreadyPaidByTheMasterClosesTheProgressAndMovesToStageFour() throws Exception {
        Activity three = inRepair();
        Dialog pay = payDialog(three, false);
        choose(pay, R.id.list_pay, 2);
        // The cash payment is made through the API before the tap, so the tap finds the order
        // already paid.
        backendAs(user.getToken(), "api/member/oauth/order/cash", "sn", order.getString("sn"), "price", "50", "door", "false");
        pay.findViewById(R.id.click_pay_action).performClick();
        // The tap shows a progress dialog; the test later checks that it was closed when the
        // already-paid answer came back.
        Dialog progress = dialog();
        next(three, OrderDetailFourActivity.class);
        assertEquals("您的订单已经支付", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void inRepairAlipayAndWechatAnswerNotPaid() throws Exception {
        Activity three = inRepair();
        // Registers the com.tencent.mm package so the app sees WeChat as installed.
        shadowOf(app.getPackageManager()).addPackage("com.tencent.mm");
        Dialog pay = payDialog(three, false);
        // Pays with the default choice, the first entry, whose answer is the payment-cancelled
        // toast.
        pay.findViewById(R.id.click_pay_action).performClick();
        waitFor(() -> "您已经取消支付".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the toast so the next wait needs a new one from the WeChat path.
        ShadowToast.reset();
        choose(pay, R.id.list_pay, 1);
        pay.findViewById(R.id.click_pay_action).performClick();
        waitFor(() -> shadowOf(three).peekNextStartedActivity() != null);
        // The WeChat result screen is built from the started intent; its answer is also payment
        // cancelled, and the order stays in PROCESS.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(three).getNextStartedActivity()).setup();
        waitFor(() -> "您已经取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("PROCESS", held().getString("status"));
    }

    @Test
    public void inRepairCancelAsksForTheDoorFeeFirst() throws Exception {
        Activity three = inRepair();
        three.findViewById(R.id.title_bar_text_action).performClick();
        Dialog cancel = dialog();
        // At stage three, cancelling first charges the 20-yuan door fee, and the submit button
        // shows this amount.
        assertEquals("支付上门检测费20元，取消订单", text(cancel, R.id.click_submit));
        choose(cancel, R.id.list_reason, 0);
        cancel.findViewById(R.id.click_submit).performClick();
        // Submitting a reason opens the pay dialog for the door fee instead of cancelling at once.
        Dialog pay = dialog();
        choose(pay, R.id.list_pay, 2);
        assertEquals("需现金支付20.00元", text(pay, R.id.click_pay_action));
        pay.findViewById(R.id.click_pay_action).performClick();
        closes(three);
        assertEquals("CANCELLED", held().getString("status"));
    }

    @Test
    public void payRuleCouponsComeLargestFirstAndPayableIsPriceLessCoupon() throws Exception {
        // Coupons of 10, 60 and 20 are given out of order to show that the list sorts them.
        Activity three = inRepair(10, 60, 20);
        Dialog pay = payDialog(three, true);
        // The largest coupon, 60, is chosen by default.
        assertEquals("60", text(pay, R.id.label_coupon_price));
        String payable = "";
        // Positions 1 to 3 are the 20 and 10 coupons and then an entry with no coupon, so the
        // price of 50 leaves 30, then 40, then 50 to pay.
        for (int i = 1; i < 4; i++) {
            choose(pay, R.id.list_coupon, i);
            payable += text(pay, R.id.click_pay_action);
        }
        assertEquals("还需支付30.00元还需支付40.00元还需支付50.00元", payable);
        choose(pay, R.id.list_pay, 2);
        // Cash does not take coupons, so the full 50 is due.
        assertEquals("优惠券不可用 需现金支付50.00元", text(pay, R.id.label_coupon_info) + " " + text(pay, R.id.click_pay_action));
        // back to Alipay: the largest coupon covers the whole price, which settles without paying
        choose(pay, R.id.list_pay, 0);
        assertEquals("还需支付0.00元", text(pay, R.id.click_pay_action));
        pay.findViewById(R.id.click_pay_action).performClick();
        next(three, OrderDetailFourActivity.class);
        assertEquals("PAID", held().getString("status"));
    }

    @Test
    public void payRuleAPriceBelowTheOrdersIsInvalid() throws Exception {
        Dialog pay = payDialog(inRepair(), false);
        EditText price = (EditText) pay.findViewById(R.id.input_price);
        // "49.5" is below the order's 50, and "." is not a number; both disable the pay button.
        for (String invalid : new String[]{"49.5", "."}) {
            price.setText(invalid);
            assertFalse(pay.findViewById(R.id.click_pay_action).isEnabled());
            assertEquals("请输入不小于原金额的数字", text(pay, R.id.click_pay_action));
        }
        // A price equal to the order's price is allowed.
        price.setText("50");
        assertTrue(pay.findViewById(R.id.click_pay_action).isEnabled());
    }

    @Test
    public void commentIsSentThenTheShareReturnsHome() throws Exception {
        inRepair();
        // The order is paid before stage four opens, since commenting needs a paid order.
        backendAs(user.getToken(), "api/member/oauth/order/cash", "sn", order.getString("sn"), "price", "50", "door", "false");
        ActivityController<OrderDetailFourActivity> controller = open(OrderDetailFourActivity.class);
        Activity four = controller.get();
        four.findViewById(R.id.container_action).performClick();
        // Commenting without a rating is refused with a toast.
        assertEquals("请评分", ShadowToast.getTextOfLatestToast());
        four.findViewById(R.id.rating_d).performClick();
        four.findViewById(R.id.comment_a).performClick();
        ((EditText) four.findViewById(R.id.input_description)).setText("good");
        four.findViewById(R.id.container_action).performClick();
        waitFor(() -> dialog().findViewById(R.id.click_share) != null);
        dialog().findViewById(R.id.click_share).performClick();
        dialog().findViewById(R.id.click_friend).performClick();
        // The share starts a chooser, whose wrapped intent carries text ending in the order's
        // share path.
        assertTrue(shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT).endsWith("share/" + order.getString("sn")));
        // Pausing and then resuming after the share is what sends the screen back home after a
        // short delay; the 300 ms idle lets that run.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(KuaixiuActivity.class.getName(), shadowOf(four).getNextStartedActivity().getComponent().getClassName());
        // The saved comment shows up on the backend as hasCommand.
        assertTrue(held().getBooleanValue("hasCommand"));
    }

    @Test
    public void alarmNotifiesOnlyWhileNoOrderScreenShows() throws Exception {
        post("1");
        ActivityController<OrderDetailOneActivity> one = open(OrderDetailOneActivity.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        app.sendBroadcast(new Intent("com.meldarix.kuaixiu.ACTION.ALARM_A"));
        // While an order screen is resumed, the first alarm posts no notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // Once the screen is paused, no order screen is in front, so the second alarm posts under
        // notification_extra.
        one.pause();
        app.sendBroadcast(new Intent("com.meldarix.kuaixiu.ACTION.ALARM_B"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notify alarm b", shadowOf(shadowOf(notifications).getNotification(R.id.notification_extra)).getContentText());
    }
}
