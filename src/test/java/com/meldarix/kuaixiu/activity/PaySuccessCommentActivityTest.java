/*
 * Drives the pay success screen end to end against the backend. paySuccess logs in, creates an
 * order, moves it through the stub assign and process steps, pays it at 30 with no door fee, then
 * rereads its details and opens PaySuccessActivity with that order. paySuccessShares checks the
 * shown amount and worker, and what each share button starts. commentIsStored submits a rating
 * through CommentActivity, checks that the backend stored it, and checks that the result hides the
 * screen's action. Both tests call paySuccess first, because it sets the user and order fields the
 * rest of each test reads.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.OrderListViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * After payment: the pay success screen shares, and its 评论 opens CommentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySuccessCommentActivityTest {

    /**
     * The share checks read chooser intents from this application's shadow, while the SMS check
     * reads from the activity's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until paySuccess runs; later its token, nickname, share code and mobile build the
     * requests and expected texts.
     */
    private User user;
    private OrderListViewModel.Order order;

    /** Pays a new order at the backend and opens the pay success screen with it. */
    private Activity paySuccess() throws Exception {
        user = TestSupport.login();
        // The add answer's data holds both the id, used by the stub and details calls, and the sn,
        // which the cash call needs instead of the id.
        JSONObject added = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/add", "typeId", "1",
                "city", "成都市", "address", "人民南路1号", "time", "明天 10:00")).getJSONObject("data");
        String id = added.getString("id");
        // The stub calls carry no member token and advance the order so that the cash call that
        // follows can pay it.
        backend("stub/order/assign", "orderId", id);
        backend("stub/order/process", "orderId", id);
        // A price of 30 is what the screen must later show as "30.00", so these two values must
        // change together.
        backendAs(user.getToken(), "api/member/oauth/order/cash", "sn", added.getString("sn"), "price", "30", "door", "false");
        // The details are reread after payment so the extra carries fields such as workerName,
        // which the screen displays.
        order = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/details", "orderId", id))
                .getObject("data", OrderListViewModel.Order.class);
        // The extra is keyed by the Order class name, and PaySuccessActivity is built from this
        // same intent.
        Intent intent = new Intent(app, PaySuccessActivity.class).putExtra(OrderListViewModel.Order.class.getName(), order);
        return Robolectric.buildActivity(PaySuccessActivity.class, intent).setup().get();
    }

    /** Clicks the button and checks that exactly one share sheet opens, with the text. */
    private void sharesOnce(Activity activity, int button, String text) {
        activity.findViewById(button).performClick();
        // The click must start exactly one chooser. The second getNextStartedActivity returning
        // null proves that nothing else was queued.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // startsWith rather than equals, so the wrapped send intent's text only has to begin with
        // the expected share text.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void paySuccessShares() throws Exception {
        Activity success = paySuccess();
        assertEquals("恭喜您\n成功支付30.00", ((TextView) success.findViewById(R.id.label_con)).getText().toString());
        assertEquals(order.workerName, ((TextView) success.findViewById(R.id.label_worker_name)).getText().toString());

        // The expected share text is the share_content format filled with the nickname, the share
        // code and app_address. All buttons must send this same text.
        String text = success.getString(R.string.share_content, user.getNickname(), user.getShareCode(),
                success.getString(R.string.app_address));
        sharesOnce(success, R.id.click_qq, text);
        // No package is registered yet, so this button only shows the not-installed toast and
        // starts nothing.
        success.findViewById(R.id.click_wechat).performClick();
        assertEquals("您的手机没有安装该应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Registering the package with the shadow package manager is what lets the next button
        // open a share sheet instead of a toast.
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(app.getPackageManager()).installPackage(weibo);
        sharesOnce(success, R.id.click_weibo, text);

        success.findViewById(R.id.click_text).performClick();
        // The text button starts its intent on the activity itself, not the application, so it is
        // read from the activity's shadow.
        Intent sms = shadowOf(success).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
    }

    @Test
    public void commentIsStored() throws Exception {
        Activity success = paySuccess();
        // The title bar action starts CommentActivity for a result. The same view is checked again
        // at the end for being hidden.
        View action = success.findViewById(R.id.title_bar_text_action);
        action.performClick();
        ShadowActivity.IntentForResult started = shadowOf(success).getNextStartedActivityForResult();
        // Building CommentActivity from the started intent hands it the order that the pay success
        // screen passed on.
        Activity comment = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        // The rating_d choice is checked below as a stored star value of 4.
        comment.findViewById(R.id.rating_d).performClick();
        // Appending the user's mobile makes the content unique, so the anyMatch below can only hit
        // this comment.
        String text = "修得很快 " + user.getMobile();
        ((EditText) comment.findViewById(R.id.input_description)).setText(text);
        comment.findViewById(R.id.click_submit).performClick();
        // Submitting is asynchronous. The activity finishing marks that the backend call has
        // completed.
        waitFor(comment::isFinishing);

        String id = String.valueOf(order.id);
        assertTrue(JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/details", "orderId", id))
                .getJSONObject("data").getBoolean("hasCommand"));
        // Comments are listed per master, so the master id is looked up from the order first.
        String master = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/master/details", "orderId", id))
                .getJSONObject("data").getString("id");
        assertTrue(JSON.parseObject(backend("api/member/master/command", "masterId", master)).getJSONArray("data")
                .stream().map(JSONObject.class::cast)
                .anyMatch(c -> text.equals(c.getString("content")) && c.getIntValue("star") == 4));
        // Returning CommentActivity's own result code to the pay success screen is what makes it
        // hide the comment action.
        shadowOf(success).receiveResult(started.intent, shadowOf(comment).getResultCode(), null);
        assertEquals(View.GONE, action.getVisibility());
    }
}
