/*
 * Opens the backend's message list from the home menu and drives its paging, reload and row taps.
 * Twenty coupons and an order assigned to a master are created first, which gives more than one
 * page: 20 rows at first and 22 after the next page. Pull-down reloads and next-page loads are
 * tried offline to show that failures keep the rows. A new coupon then shows at the top after a
 * reload. Tapping a coupon row opens a web page, and tapping the order row opens
 * NotificationOrderActivity, whose labels are compared with the backend's order details.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The backend's messages, opened from the menu, and an order message's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {

    @Test
    public void menuRowPagesReloadsAndOpensCouponAndOrderMessages() throws Exception {
        User user = login();
        // Twenty gifts fill the first page; the order's messages added below push the total to 22.
        for (int i = 0; i < 20; i++) {
            backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "5");
        }
        // Takes the first repair type offered for the city, and passes timestamp 0 so the backend
        // returns the full list.
        String typeId = JSON.parseObject(backend("api/system/repair/type", "city", "成都市", "timestamp", "0"))
                .getJSONObject("data").getJSONArray("repair").getJSONObject(0).getString("id");
        // Books the order one hour (3600000 ms) ahead; the same millisecond value is later
        // formatted to check the time label.
        long time = System.currentTimeMillis() + 3600000;
        String orderId = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/add", "typeId", typeId,
                "city", "成都市", "address", "天府大道1号", "time", "" + time)).getJSONObject("data").getString("id");
        // Assigning a master produces the assignment message that row 1 opens at the end of the
        // test.
        backend("stub/order/assign", "orderId", orderId);
        JSONObject order = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/details", "orderId", orderId))
                .getJSONObject("data");

        // Sets the unread flag so the test can show that opening the list clears it.
        PushMessage.setUnread(true);
        Activity home = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        home.findViewById(R.id.menu_notification).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        final Activity activity = Robolectric.buildActivity(NotificationListActivity.class, opened).setup().get();
        assertFalse(PushMessage.hasUnread());
        final ListView list = (ListView) activity.findViewById(R.id.list_notification);
        // Lets the first page request start; waitFor then polls until its 20 rows arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> rows(list) == 20);
        // a failed reload keeps the rows; a failed next page is asked for again
        int top = list.getPaddingTop();
        // The pull-to-refresh header is shown by growing the list's top padding, so the padding
        // returning to its earlier value means the failed reload has finished without removing any
        // rows.
        offline(() -> pullDown(list), () -> list.getPaddingTop() == top);
        assertEquals(20, rows(list));
        // Scrolling to the last row asks for the next page. Offline, the footer falls back to its
        // load-more text instead of staying in a loading state.
        offline(() -> list.setSelection(rows(list) - 1), () -> "上拉加载更多".equals(footer(list)));
        // Scrolling back to the top and then to the end again gives the list a fresh reach-the-end
        // event, so it asks for the failed page once more.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(rows(list) - 1);
        waitFor(() -> rows(list) == 22);

        backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "7");
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A reload replaces the rows with the first page only, so the count drops from 22 back to
        // 20, and the new 7-yuan coupon comes first.
        pullDown(list);
        waitFor(() -> rows(list) == 20 && ((PushMessage) list.getItemAtPosition(0)).content.contains("7元"));

        // A null view is allowed because the list's click handler only uses the position. The
        // coupon page opens after a request, so the started activity is polled.
        list.performItemClick(null, 0, 0);
        final Intent[] page = new Intent[1];
        waitFor(() -> (page[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(page[0].getStringExtra(WebActivity.URL).contains("coupon/html"));

        // After the reload the order's assignment message is the next newest row after the 7-yuan
        // coupon, so position 1 opens the order screen.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationOrderActivity.class.getName(), intent.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(NotificationOrderActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("师傅指派通知", text(screen, R.id.label_title));
        assertEquals("订单编号：" + order.getString("sn"), text(screen, R.id.label_sn));
        assertEquals("预约时间：" + Constant.Time.SDF_AA.format(time), text(screen, R.id.label_time));
        assertEquals("维修项目：" + order.getString("typeName"), text(screen, R.id.label_type));
        assertEquals("维修师傅：" + order.getString("workerName"), text(screen, R.id.label_worker));
        // Joining a double into the string gives, for example, "30.0" for a price of 30, which is
        // the form the label must match.
        assertEquals("维修金额：" + order.getDoubleValue("price") + "元", text(screen, R.id.label_price));
        assertTrue(text(screen, R.id.label_phone).contains(screen.getString(R.string.about_phone)));
    }

    private static int rows(ListView list) {
        // Leaves out the load-more footer, which ListView counts as an item.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fakes a finger drag from the top of the list: down at y=10, then moves from y=50 to y=400 in
     * steps of 50, each timed y milliseconds after the down event, then up at 450 ms.
     */
    private static void pullDown(ListView list) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 50; y <= 400; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 450, MotionEvent.ACTION_UP, 50, 400, 0));
    }
}
