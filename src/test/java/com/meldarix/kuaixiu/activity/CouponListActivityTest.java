/*
 * Exercises the wallet flow against the test backend. It covers the wallet screen with its balance
 * and coupon list or an empty view that offers sharing. It also covers the withdraw screen with
 * its Alipay binding and amount rules, and the paged balance history with pull-to-refresh and
 * load-more. Backend state is set through stub endpoints before a screen opens, because each
 * screen reads it when it starts. The helpers build each next screen from the intent the previous
 * one started, so screens chain as in the app while the test controls lifecycle and results.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.dragUp;
import static com.meldarix.kuaixiu.TestSupport.dragUpWhile;
import static com.meldarix.kuaixiu.TestSupport.footer;
import static com.meldarix.kuaixiu.TestSupport.login;
import static com.meldarix.kuaixiu.TestSupport.offline;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.User;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The wallet from the menu's wallet row: balance and coupons, withdrawing, and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponListActivityTest {

    /**
     * Builds whatever activity the intent names, so callers need not know which class a click
     * started; asSubclass throws if the named class is not an Activity.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The home screen's menu wallet row, then the wallet once both answers are in. */
    private static Activity wallet() throws Exception {
        // The controller is kept so the home screen can be paused before the wallet is built.
        ActivityController<KuaixiuActivity> controller = Robolectric.buildActivity(KuaixiuActivity.class).setup();
        Activity home = controller.get();
        home.findViewById(R.id.menu_wallet).performClick();
        // The wallet comes to the front, so the home screen pauses (and stops locating).
        controller.pause();
        Activity wallet = open(shadowOf(home).getNextStartedActivity());
        // The replies arrive asynchronously, so the test polls until the content view turns
        // visible instead of idling once.
        waitFor(() -> wallet.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return wallet;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view lets the Activity overload reuse the View lookup.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void clickAndWaitToast(Activity activity, int id, String toast) {
        // Resetting first means an earlier toast with the same text cannot end the wait before
        // this click's answer arrives.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void walletShowsBalanceAndCouponsOrOffersSharing() throws Exception {
        User user = login();
        // A freshly logged-in member has no balance or coupons, so the empty container shows.
        Activity empty = wallet();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.container_empty).getVisibility());
        empty.findViewById(R.id.click_share).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        // Credits 150.5, then gives two coupons: one of 15 with no type and one of 20 with typeId
        // 1.
        backend("stub/income", "mobile", user.getMobile(), "amount", "150.5");
        backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "15");
        backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "20", "typeId", "1");
        Activity wallet = wallet();
        // The balance shows two decimals, so 150.5 appears as "150.50".
        assertEquals("150.50", text(wallet, R.id.label_balance));
        ListView list = (ListView) wallet.findViewById(R.id.list_coupon);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds the typed 20 coupon, even though it was given second.
        View typed = list.getAdapter().getView(0, null, list);
        // The integer part's label keeps its trailing point: 20 shows as "20.".
        assertEquals("20.", text(typed, R.id.label_money_integer));
        assertEquals("二十元现金优惠券", text(typed, R.id.label_small_title));
        // The expected expiry is thirty days from now, 86400000 being the milliseconds in a day;
        // the L keeps the product in long arithmetic.
        String expiry = Constant.Time.SDF_C.format(System.currentTimeMillis() + 30 * 86400000L);
        assertEquals("使用期限至" + expiry, text(typed, R.id.label_time));
        // The typed coupon is limited to water and electricity repairs, while the untyped one says
        // every project may use it.
        assertEquals("仅限水电维修项目使用", text(typed, R.id.label_type));
        View all = list.getAdapter().getView(1, null, list);
        assertEquals("十五元现金优惠券", text(all, R.id.label_small_title));
        assertEquals("所有项目都可以使用", text(all, R.id.label_type));
    }

    @Test
    public void withdrawNeedsAlipayAccountAndAValidAmount() throws Exception {
        User user = login();
        backend("stub/income", "mobile", user.getMobile(), "amount", "150");
        Activity wallet = wallet();
        wallet.findViewById(R.id.click_withdraw).performClick();
        Activity withdraw = open(shadowOf(wallet).getNextStartedActivity());
        assertEquals("150.00", text(withdraw, R.id.label_balance));
        // With a balance of 150 the withdraw button starts out enabled.
        assertTrue(withdraw.findViewById(R.id.click_withdraw).isEnabled());

        type(withdraw, R.id.input_withdraw, "120");
        // Even a valid amount is refused until an Alipay account is bound.
        clickAndWaitToast(withdraw, R.id.click_withdraw, "请设置支付宝账号");

        withdraw.findViewById(R.id.click_alipay).performClick();
        // The bind screen is started for result, so its answer has to be delivered back by hand
        // further down.
        Intent bindIntent = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        Activity bind = open(bindIntent);
        type(bind, R.id.input_alipay, "pay@example.com");
        type(bind, R.id.input_alipay_again, "pay@example.org");
        // A confirmation that differs from the first entry is rejected with a toast.
        clickAndWaitToast(bind, R.id.click_submit, "两次输入的账号不一致");
        type(bind, R.id.input_alipay_again, "pay@example.com");
        bind.findViewById(R.id.click_submit).performClick();
        waitFor(bind::isFinishing);
        // Passing back the bind screen's result code and intent makes the withdraw screen show the
        // bound account.
        shadowOf(withdraw).receiveResult(bindIntent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("pay@example.com", text(withdraw, R.id.label_alipay));

        // The amount checks run in this order: "." has no number and asks for an amount, 99 is
        // under the 100 minimum, 151 exceeds the 150 balance, and 120 succeeds.
        type(withdraw, R.id.input_withdraw, ".");
        clickAndWaitToast(withdraw, R.id.click_withdraw, "请输入提现金额");
        type(withdraw, R.id.input_withdraw, "99");
        clickAndWaitToast(withdraw, R.id.click_withdraw, "金额必须大于100");
        type(withdraw, R.id.input_withdraw, "151");
        clickAndWaitToast(withdraw, R.id.click_withdraw, "用户金额不足");
        type(withdraw, R.id.input_withdraw, "120");
        clickAndWaitToast(withdraw, R.id.click_withdraw, "申请提现成功");
        // 150 − 120 leaves 30.00, and the button becomes disabled afterwards.
        assertEquals("30.00", text(withdraw, R.id.label_balance));
        assertFalse(withdraw.findViewById(R.id.click_withdraw).isEnabled());
        // Querying the wallet with the member's token confirms the server holds both the new
        // balance and the account.
        String held = backendAs(user.getToken(), "api/member/oauth/wallet");
        assertEquals(30.0, JSON.parseObject(held).getJSONObject("data").getDoubleValue("money"), 0.001);
        assertEquals("pay@example.com", JSON.parseObject(held).getJSONObject("data").getString("alipay"));
    }

    /** The amounts of the history rows shown, top first (rows without an amount, such as a footer, skipped). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The adapter is null until the first load; getView with a null convert view inflates a
        // fresh row for each position, so the result does not depend on which rows are on screen.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView money = (TextView) adapter.getView(i, null, list).findViewById(R.id.label_money);
            if (money != null) {
                rows.add(money.getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void historyShowsEmptyViewThenNewestFirstReloadsAndLoadsMoreAtTheEnd() throws Exception {
        User user = login();
        Activity wallet = wallet();
        wallet.findViewById(R.id.click_withdraw).performClick();
        Activity withdraw = open(shadowOf(wallet).getNextStartedActivity());
        withdraw.findViewById(R.id.title_bar_text_action).performClick();
        Activity history = open(shadowOf(withdraw).getNextStartedActivity());
        // Advances the main looper's clock by 100 ms so that work posted with a delay runs before
        // the test polls for the empty view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> history.findViewById(R.id.container_empty).getVisibility() == View.VISIBLE);

        // Builds 23 entries in time order: an income of 100, a withdrawal of 100, then incomes of
        // 1 to 21.
        backend("stub/income", "mobile", user.getMobile(), "amount", "100");
        backendAs(user.getToken(), "api/member/oauth/withdraw", "amount", "100");
        for (int i = 1; i <= 21; i++) {
            backend("stub/income", "mobile", user.getMobile(), "amount", String.valueOf(i));
        }
        PullToRefreshListView pull = (PullToRefreshListView) history.findViewById(R.id.list_balance);
        ListView list = pull.getRefreshableView();
        // A pull-refresh reloads the list, now that the entries exist.
        pull.doPullRefreshing(true, 0);
        waitFor(() -> rows(list).size() == 20);
        assertEquals(View.GONE, history.findViewById(R.id.container_empty).getVisibility());
        // Newest first with twenty rows per page: +21.00 at the top down to +2.00 at index 19.
        assertEquals("+21.00", rows(list).get(0));
        assertEquals("+2.00", rows(list).get(19));

        // a failed reload keeps the rows; a failed next page is asked for again by the next drags
        int top = list.getPaddingTop();
        offline(() -> pull.doPullRefreshing(true, 0), () -> list.getPaddingTop() == top);
        // The failed reload must leave the twenty rows in place.
        assertEquals(20, rows(list).size());
        // A failed load-more resets the footer to its pull-up prompt, so a later drag can ask
        // again.
        offline(() -> dragUp(list), () -> "上拉加载更多".equals(footer(list)));
        // Scrolling back to the top makes the drags below start from the first row.
        list.setSelection(0);

        // slow drags up to the end load the next page
        dragUpWhile(list, () -> rows(list).size() == 20);
        // The second page adds the last three rows: +1.00 at index 20, then the withdrawal -100.00
        // and the first income +100.00.
        waitFor(() -> rows(list).size() == 23);
        assertEquals("-100.00", rows(list).get(21));
        assertEquals("+100.00", rows(list).get(22));
    }
}
