/*
 * Builds a master with more than 20 comments through the backend, then opens WorkerInfoActivity
 * for that master twice: once by master id and once by order id. open waits for the first page of
 * 20 comment rows and checks the header counts and the five star images against the master's
 * details. The test then checks that a page that fails while offline is requested again by later
 * drags, and that dragging loads the second page.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.meldarix.kuaixiu.TestSupport;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The master's profile (WorkerInfoActivity): counts, stars and the comments, 20 at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerInfoActivityTest {

    /**
     * Unwraps the data object of a backend answer.
     */
    private static JSONObject data(String answer) {
        return JSON.parseObject(answer).getJSONObject("data");
    }

    /** An order taken through the backend to paid and commented; returns its id. */
    private static String commentedOrder(String token, String workerId) throws Exception {
        // An empty workerId leaves the master to the stub assign step. Passing the first order's
        // master id sends the later orders to that same master.
        JSONObject order = data(backendAs(token, "api/member/oauth/order/add", "typeId", "1", "city", "成都市",
                "address", "天府大道1号", "time", "0", "workerId", workerId));
        String id = order.getString("id");
        // The stub steps run without a member token. The order is paid at its own quoted price
        // before it is commented on.
        backendAs(null, "stub/order/assign", "orderId", id);
        backendAs(null, "stub/order/process", "orderId", id);
        backendAs(token, "api/member/oauth/order/cash", "sn", order.getString("sn"), "price", order.getString("price"), "door", "false");
        backendAs(token, "api/member/oauth/order/comment", "orderId", id, "star", "4", "content", "准时");
        return id;
    }

    private static int rows(ListView list) {
        // Counts only comment rows, excluding the list's header and footer views.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView open(Intent intent, JSONObject worker) {
        Activity activity = Robolectric.buildActivity(WorkerInfoActivity.class, intent).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_list)).getRefreshableView();
        // The first page holds 20 rows, and the header fields are checked only once it has loaded.
        waitFor(() -> rows(list) == 20);
        assertEquals(worker.getString("name"), text(activity, R.id.label_worker_name));
        assertEquals(worker.getString("praiseCount"), text(activity, R.id.label_like_count));
        assertEquals(worker.getString("treadCount"), text(activity, R.id.label_dislike_count));
        assertEquals(worker.getString("commentCount") + "\n评论次数", text(activity, R.id.label_comment_count));
        assertEquals(worker.getString("serviceCount") + "\n服务次数", text(activity, R.id.label_serve_count));
        ViewGroup stars = (ViewGroup) list.findViewById(R.id.stars);
        // star is rounded to half stars. For example, 3.7 gives 7 halves: stars 0 to 2 are solid
        // (7 is at least 2, 4 and 6), star 3 is half (7 equals 7), and star 4 is stroke.
        int halves = Math.round(worker.getFloatValue("star") * 2);
        for (int i = 0; i < 5; i++) {
            int star = halves >= i * 2 + 2 ? R.drawable.ui_star_solid
                    : halves == i * 2 + 1 ? R.drawable.ui_star_half : R.drawable.ui_star_stroke;
            assertEquals(star, shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return list;
    }

    @Test
    public void showsMasterByOrderOrIdWithCommentsPageByPage() throws Exception {
        String token = TestSupport.login().getToken();
        String orderId = commentedOrder(token, "");
        String workerId = data(backendAs(token, "api/member/oauth/order/master/details", "orderId", orderId)).getString("id");
        JSONObject worker;
        // Adds commented orders until the master has more than 20 comments, so a second page
        // exists. worker holds the last details read.
        while ((worker = data(TestSupport.backend("api/member/master/details", "masterId", workerId)))
                .getIntValue("commentCount") <= 20) {
            orderId = commentedOrder(token, workerId);
        }
        // The screen accepts the master id under the String class name, or an order id under
        // "order". Both must show the same master.
        open(new Intent().putExtra(String.class.getName(), workerId), worker);
        final ListView list = open(new Intent().putExtra("order", orderId), worker);

        // a failed next page is asked for again by the next drags
        TestSupport.offline(() -> TestSupport.dragUp(list), () -> "网络错误，请检查你的网络设置".equals(ShadowToast.getTextOfLatestToast()));
        list.setSelection(0);
        // slow drags up to the end load the next page
        TestSupport.dragUpWhile(list, () -> rows(list) == 20);
        // The second page adds at most 20 rows, so the expected total is the comment count capped
        // at 40.
        final int all = Math.min(40, worker.getIntValue("commentCount"));
        waitFor(() -> rows(list) == all);
    }
}
