/*
 * Opens the wait, working, appoint, paid and cancelled order screens by order id, using the String
 * class name as the extra key. The add helper posts an order as the test's member and then drives
 * it through backend state changes, such as "assign" and then "process". The detail helper reads
 * the order back, and open waits until a screen shows the order's sn. The confirm helper taps a
 * wait-screen action, accepts the dialog and returns the screen that opens next. The tests check
 * the backend status after cancel and start, the working screen's price, coupon, like and pay
 * rules, and the confirm-then-dial phone button on three screens.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The order screens opened by an order id: wait, working, appoint, paid and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailOtherFlowTest {

    /**
     * Set by each test before add or detail, which both use its token.
     */
    private User user;

    private JSONObject add(String... stubs) throws Exception {
        // Passes the time as display text and uses type 1, the type whose name the cancelled
        // screen is later checked to show.
        JSONObject order = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/add", "typeId", "1",
                "city", "成都市", "address", "人民南路1号", "time", "明天 10:00")).getJSONObject("data");
        // Backend state changes are applied in the order given, so "assign" must come before
        // "process".
        for (String stub : stubs) {
            backend("stub/order/" + stub, "orderId", order.getString("id"));
        }
        return order;
    }

    private JSONObject detail(JSONObject order) throws Exception {
        return JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/details",
                "orderId", order.getString("id"))).getJSONObject("data");
    }

    /** Opens the screen and waits until it shows the order's sn (the working screen has none). */
    private Activity open(Class<? extends Activity> screen, JSONObject order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(String.class.getName(), order.getString("id"));
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A screen without a label_sn view passes as soon as it is built, since there is no sn to
        // wait for.
        waitFor(() -> activity.findViewById(R.id.label_sn) == null || order.getString("sn").equals(text(activity, R.id.label_sn)));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Confirms the wait screen's action and returns the screen it opens for the order. */
    private String confirm(JSONObject order, int button) throws Exception {
        Activity wait = open(OrderDetailWaitActivity.class, order);
        assertEquals(detail(order).getString("workerName"), text(wait, R.id.label_worker_name));
        wait.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each poll advances the main looper by 50 ms so the screen's request and dialog callbacks
        // can run until it finishes itself.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return wait.isFinishing();
        });
        Intent next = shadowOf(wait).getNextStartedActivity();
        // The screen that opens next must carry the same order id under the same extra key.
        assertEquals(order.getString("id"), next.getStringExtra(String.class.getName()));
        return next.getComponent().getClassName();
    }

    @Test
    public void waitCancelsOrStarts() throws Exception {
        user = TestSupport.login();
        JSONObject order = add("assign");
        // The title-bar action cancels the order, and the screen that opens next is the cancelled
        // one.
        assertEquals(OrderDetailCanceledActivity.class.getName(), confirm(order, R.id.title_bar_text_action));
        assertEquals("CANCELLED", detail(order).getString("status"));
        order = add("assign");
        // The main action starts the repair, moving the order to PROCESS and opening the working
        // screen.
        assertEquals(OrderDetailWorkingActivity.class.getName(), confirm(order, R.id.click_action));
        assertEquals("PROCESS", detail(order).getString("status"));
    }

    @Test
    public void workingPricesLikesAndPays() throws Exception {
        user = TestSupport.login();
        JSONObject order = add("assign", "process");
        // Gives a 50-yuan coupon so the spinner has a second entry to choose later.
        backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "50");
        Activity working = open(OrderDetailWorkingActivity.class, order);
        Spinner spinner = working.findViewById(R.id.spinner);
        TextView action = working.findViewById(R.id.click_action);
        TextView price = working.findViewById(R.id.input_price);
        // Two spinner entries means the coupons have loaded; the action container shows once the
        // order has.
        waitFor(() -> spinner.getCount() == 2 && working.findViewById(R.id.container_action).getVisibility() == View.VISIBLE);
        // With no coupon chosen, the amount due is the order's own price of 30.
        assertEquals("还需支付30.00，确定支付", action.getText().toString());
        // 29 is below the order's 30, so the action turns into an error message and is disabled.
        price.setText("29");
        assertEquals("请输入不小于原订单金额的数字", action.getText().toString());
        assertFalse(action.isEnabled());
        price.setText("40");
        // A higher price is allowed, and the amount due follows it.
        assertEquals("还需支付40.00，确定支付", action.getText().toString());

        working.findViewById(R.id.click_like).performClick();
        waitFor(() -> working.findViewById(R.id.click_like).isSelected());
        assertEquals(true, detail(order).getBoolean("hasLike"));
        // Disliking clears the earlier like on the backend, so hasLike goes from true to false.
        working.findViewById(R.id.click_dislike).performClick();
        waitFor(() -> working.findViewById(R.id.click_dislike).isSelected());
        assertEquals(false, detail(order).getBoolean("hasLike"));

        // Paying without a coupon ends in the payment-cancelled toast, and the order stays in
        // PROCESS.
        action.performClick();
        waitFor(() -> "您已经取消支付".equals(ShadowToast.getTextOfLatestToast()) && action.isEnabled());
        assertEquals("PROCESS", detail(order).getString("status"));
        // Choosing the 50-yuan coupon covers the 40 price in full, so nothing is left to pay, and
        // paying then moves the order to PAID.
        spinner.setSelection(1);
        waitFor(() -> "还需支付0.00，确定支付".equals(action.getText().toString()));
        action.performClick();
        waitFor(working::isFinishing);
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(working).getNextStartedActivity().getComponent().getClassName());
        assertEquals("PAID", detail(order).getString("status"));
    }

    /** The phone button asks, then dials the order's master. */
    private void dials(Activity screen, JSONObject order) throws Exception {
        screen.findViewById(R.id.click_phone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        // Joins the action and the URI into one string so a failure shows both.
        assertEquals(Intent.ACTION_DIAL + " tel:" + detail(order).getString("workerMobile"), dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void appointPaidAndCancelledShowTheOrderAndDialTheMaster() throws Exception {
        user = TestSupport.login();
        JSONObject order = add("assign");
        // Cancels through the API so the cancelled screen can be opened without going through the
        // wait screen.
        backendAs(user.getToken(), "api/member/oauth/order/cancel", "orderId", order.getString("id"));
        Activity cancelled = open(OrderDetailCanceledActivity.class, order);
        assertEquals("水电维修", text(cancelled, R.id.label_name));
        dials(cancelled, order);

        order = add("assign");
        String master = detail(order).getString("workerName");
        Activity appoint = open(OrderDetailAppointActivity.class, order);
        assertEquals(master, text(appoint, R.id.label_worker_name));
        dials(appoint, order);
        backend("stub/order/process", "orderId", order.getString("id"));
        // Settling in cash at 30 with no door fee makes the order PAID at that price, which the
        // paid screen is expected to show as "30.00".
        backendAs(user.getToken(), "api/member/oauth/order/cash", "sn", order.getString("sn"), "price", "30", "door", "false");
        Activity paid = open(OrderDetailPaidActivity.class, order);
        assertEquals(master, text(paid, R.id.label_worker_name));
        assertEquals("30.00", text(paid, R.id.label_price));
        assertEquals("评论", text(paid, R.id.title_bar_text_action));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.title_bar_text_action).getVisibility());
        dials(paid, order);
    }
}
