/*
 * Sends the app JPush-style broadcasts and checks what comes of them. The first test waits for a
 * registration id from start-up, then logs in through the home screen's avatar. It then polls the
 * backend until the pushId stored for that mobile equals that id. The second test creates an order
 * through backend calls, opens the home screen and that order's stage-one detail, then pushes one
 * order message twice. The first push must notify, light the unread dot and start stage two; the
 * second must be dropped.
 */
package com.meldarix.kuaixiu.push;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.login;
import static com.meldarix.kuaixiu.TestSupport.loginOn;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.galletor.kuaixiu.R;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.activity.KuaixiuActivity;
import com.meldarix.kuaixiu.activity.LoginNewActivity;
import com.meldarix.kuaixiu.activity.OrderDetail;
import com.meldarix.kuaixiu.activity.OrderDetailOneActivity;
import com.meldarix.kuaixiu.activity.OrderDetailTwoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JPush's broadcasts: the registration id at start, and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void registrationIdFromStartReachesTheBackendAfterLogin() throws Exception {
        waitFor(() -> PushMessage.getRegistrationId() != null);
        Activity main = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        main.findViewById(R.id.menu_avatar_layout).performClick();
        // The login activity is built from the intent that the avatar click started, so it gets
        // whatever the app put in that intent.
        final Activity login = Robolectric.buildActivity(LoginNewActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        final String mobile = loginOn(login);
        // The pushId reaches the backend some time after login, so this polls until the record for
        // the logged-in mobile matches.
        waitFor(() -> PushMessage.getRegistrationId().equals(
                JSON.parseObject(backend("stub/push", "mobile", mobile)).getJSONObject("data").getString("pushId")));
    }

    @Test
    public void messageIsKeptOnceNotifiesLightsTheDotAndAdvancesStageOne() throws Exception {
        User user = login();
        String typeId = JSON.parseObject(backend("api/system/repair/type", "city", "成都市", "timestamp", "0"))
                .getJSONObject("data").getJSONArray("repair").getJSONObject(0).getString("id");
        // The order is added as the logged-in user, with the first repair type for 成都市 and the
        // current time; its id drives both the detail screen and the message.
        long orderId = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/add", "typeId", typeId,
                "city", "成都市", "address", "天府大道1号", "time", "" + System.currentTimeMillis()))
                .getJSONObject("data").getLongValue("id");
        Activity home = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        View dot = home.findViewById(R.id.unread);
        assertEquals(View.GONE, dot.getVisibility());
        final Activity one = Robolectric.buildActivity(OrderDetailOneActivity.class,
                new Intent().putExtra(OrderDetail.KEY_ORDER_ID, "" + orderId)).setup().get();
        waitFor(() -> one.findViewById(R.id.content).getVisibility() == View.VISIBLE);

        // messageId and id are the order id with 1 appended, so order 57 gives 571. Keys are bare
        // and strings single-quoted, so whatever reads this must accept lenient JSON.
        String message = "{messageId:" + orderId + "1,id:" + orderId + "1,type:'order',title:'师傅指派通知',content:'已安排师傅',"
                + "date:" + System.currentTimeMillis() + ",status:'WAITING_REPAIR',orderId:" + orderId + "}";
        push(message);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(R.id.notification_jpush));
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The open stage-one screen must answer a WAITING_REPAIR message for its order by starting
        // stage two.
        assertEquals(OrderDetailTwoActivity.class.getName(), shadowOf(one).getNextStartedActivity().getComponent().getClassName());

        // Clearing first makes the size check below count only what the repeated message posts.
        manager.cancelAll();
        push(message);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(1, PushMessage.getAll().size());
    }

    private static void push(String json) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, json));
        // Robolectric delivers the broadcast through the main looper, so idling it makes the
        // receivers run before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
