/*
 * Replays the member's backend messages to the app as JPush broadcasts and opens the
 * stored-message screen from the notification they post. Two coupons are given first, and the
 * message list is read back from the backend. One message is marked used, and the messages are
 * sent oldest first so that the newest arrives last. The test checks that rows are shown newest
 * first and that a coupon row opens the coupon list unless it is used. It also checks that the
 * clear action, once confirmed, hides the list, shows the empty view and deletes the stored
 * messages.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The stored push messages, opened from the push notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void notificationOpensStoredMessagesNewestFirstCouponsAndClearing() throws Exception {
        User user = login();
        backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "10");
        // Waits a few milliseconds between the two gifts so that their messages do not share a
        // creation time and their order is fixed.
        Thread.sleep(5);
        backend("stub/coupon/give", "mobile", user.getMobile(), "fee", "20");
        // Only the message objects are kept from the "data" array, and each is later sent back
        // exactly as received apart from the used flag.
        JSONArray messages = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/message/list")).getJSONArray("data");
        // The assertions below show this is the older, 10-yuan message. Marking it used makes its
        // row answer with a toast instead of opening the coupon list.
        messages.getJSONObject(1).put("used", true);
        Context app = RuntimeEnvironment.getApplication();
        // Counts down from 1 to 0, so the message at index 0 (the 20-yuan one) is received last.
        for (int i = 1; i >= 0; i--) {
            app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                    .putExtra(JPushInterface.EXTRA_MESSAGE, messages.getJSONObject(i).toJSONString()));
            // Idling the main looper delivers the broadcast before the next one is sent, so the
            // receiver handles the messages one at a time and in order.
            shadowOf(Looper.getMainLooper()).idle();
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the PendingIntent records the started activity on the application, which is why
        // it is read from the application's shadow and not from an activity's.
        shadowOf(manager).getNotification(R.id.notification_jpush).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        // Builds the screen from the recorded intent so it gets exactly what a real tap would
        // deliver.
        Activity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_notification);
        assertEquals(2, list.getCount());
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.label_content)).getText().toString();
        assertTrue(first, first.contains("20元"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponListActivity.class.getName(), wallet.getComponent().getClassName());
        // Row 1 holds the message marked used, so no activity starts and only the already-redeemed
        // toast appears.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("您已经兑换过了", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.title_bar_text_action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clearing runs after the dialog's button handler, so the looper must drain before the
        // views and the store are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_empty).getVisibility());
        // Checks the stored messages themselves, not just the view, so that reopening the screen
        // would also show nothing.
        assertTrue(PushMessage.getAll().isEmpty());
    }
}
