/*
 * Exercises PostActivity, the order form a home-screen type tile opens, against the backend. The
 * form starts a place search as soon as it opens. choosePlaceAndTime answers that search and picks
 * a time, addPicture answers the album choice with a file, and opened reads the stage-one order
 * screen the form starts after posting. Started intents are consumed in order, so a test that
 * skips the place search must drain that first intent before reading later ones. The tests cover
 * posting while logged out, an existing unfinished order, a cancelled search, a city that is not
 * served, and the price and door fee pages.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.backend;
import static com.meldarix.kuaixiu.TestSupport.backendAs;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.alibaba.fastjson.JSON;
import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;

/** Posting a repair order from the home screen's type tile. */
@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    /**
     * Depth-first search for the first TextView whose text equals the given text. Returns null
     * when no view matches. The loop condition stops descending as soon as a child returns a
     * match.
     */
    private static View find(View view, String text) {
        View found = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Taps the type's tile on the home screen and opens the form it starts. */
    private static PostActivity tile(Activity home, String type) {
        // The type tiles load asynchronously, so the helper waits until the label exists before
        // clicking it.
        View types = home.findViewById(R.id.container_types);
        waitFor(() -> find(types, type) != null);
        ((View) find(types, type).getParent()).performClick();
        return Robolectric.buildActivity(PostActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static PostActivity tile(String type) {
        return tile(Robolectric.buildActivity(KuaixiuActivity.class).setup().get(), type);
    }

    /** In the place search the form opened first, taps the keyword's first place; then takes the first slot. */
    private static void choosePlaceAndTime(PostActivity post, String keyword) {
        // Must be the first intent taken from the form, because the form starts the place search
        // when it opens.
        Intent search = shadowOf(post).getNextStartedActivity();
        Activity searchScreen = Robolectric.buildActivity(SearchLocationActivity.class, search).setup().get();
        ((EditText) searchScreen.findViewById(R.id.input_keyword)).setText(keyword);
        ListView list = (ListView) searchScreen.findViewById(R.id.list_location);
        // Search results arrive asynchronously. Position 0 is clicked only once the adapter has at
        // least one row.
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // The search screen's own result intent is handed back as RESULT_OK, which fills the
        // form's place.
        shadowOf(post).receiveResult(search, Activity.RESULT_OK, shadowOf(searchScreen).getResultIntent());
        post.findViewById(R.id.click_time).performClick();
        // The latest dialog is the time picker. Its btnSubmit accepts the slot it shows first.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The order id of the stage-one screen the form opened. */
    private static String opened(PostActivity post) {
        // peek waits without consuming, so the get below still returns the stage-one intent.
        waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(OrderDetailOneActivity.class.getName(), intent.getComponent().getClassName());
        // After opening the order, the form must also finish itself.
        assertTrue(post.isFinishing());
        return intent.getStringExtra(OrderDetail.KEY_ORDER_ID);
    }

    /** Adds a picture through the add tile's album choice. */
    private static void addPicture(PostActivity post, int n) throws Exception {
        ViewGroup images = (ViewGroup) post.findViewById(R.id.images);
        // The last child of images is the add tile. Item 1 of the alert list is the album choice,
        // which starts a picker.
        images.getChildAt(images.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // n gives each picture its own file name, so two calls add two distinct files.
        File file = new File(post.getCacheDir(), "picture" + n + ".png");
        try (InputStream in = post.getResources().openRawResource(R.drawable.ic_launcher)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Answers the picker the album choice started with a file URI, as a gallery would.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void postWhileLoggedOutLogsInAndOpensTheNewOrder() throws Exception {
        PostActivity post = tile("家电维修");
        assertEquals("家电维修", text(post, R.id.label_name));
        assertEquals("价格50元起", text(post, R.id.label_price));
        assertEquals("此项目师傅上门后取消维修，需收取上门检测费20元", text(post, R.id.label_door));
        choosePlaceAndTime(post, "春熙");
        // The repeated sentence runs past 50 characters. The form shows a limit toast, and the
        // stored remark below is the first 50 characters.
        String description = "空调不制冷，外机有异响，需要师傅上门检查。".repeat(3);
        ((EditText) post.findViewById(R.id.input_description)).setText(description);
        assertEquals("请将描述内容控制在50字以内", ShadowToast.getTextOfLatestToast());
        addPicture(post, 1);
        addPicture(post, 2);

        // While logged out, the post action starts the login screen instead of posting.
        post.findViewById(R.id.title_bar_text_action).performClick();
        Intent login = shadowOf(post).getNextStartedActivity();
        Activity loginScreen = Robolectric.buildActivity(LoginNewActivity.class, login).setup().get();
        TestSupport.loginOn(loginScreen);
        // Returning the login screen's result code is what lets the form go on and post.
        shadowOf(post).receiveResult(login, shadowOf(loginScreen).getResultCode(), null);

        // The token comes from the user that the login screen saved.
        var order = JSON.parseObject(backendAs(User.load(User.class).getToken(),
                "api/member/oauth/order/details", "orderId", opened(post))).getJSONObject("data");
        assertTrue(order.getString("address").startsWith("春熙路步行街"));
        // The backend stores comeDate as yyyy-MM-dd HH:mm, and the form's label shows the same
        // moment as MM月dd日 HH:mm. The stored value is reparsed and reformatted to compare the two.
        assertEquals(text(post, R.id.label_time), new SimpleDateFormat("MM月dd日 HH:mm").format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(order.getString("comeDate"))));
        assertEquals(description.substring(0, 50), order.getString("remark"));
        // Both pictures added before posting must arrive as two pictures.
        assertEquals(2, order.getJSONArray("pictures").size());
    }

    @Test
    public void cancellingThePlaceSearchClosesTheForm() {
        PostActivity post = tile("水电维修");
        Intent search = shadowOf(post).getNextStartedActivity();
        Activity searchScreen = Robolectric.buildActivity(SearchLocationActivity.class, search).setup().get();
        searchScreen.findViewById(R.id.btn_title_back).performClick();
        // Back on the search screen yields its result code, and the form closes on receiving it
        // rather than staying without a place.
        shadowOf(post).receiveResult(search, shadowOf(searchScreen).getResultCode(), null);
        assertTrue(post.isFinishing());
    }

    @Test
    public void postWithAnUnfinishedOrderOpensThatOrder() throws Exception {
        User user = TestSupport.login();
        // An order is created first and left unfinished, so the form's post below meets it.
        String unfinished = JSON.parseObject(backendAs(user.getToken(), "api/member/oauth/order/add", "typeId", "1",
                "city", "成都市", "address", "天府广场", "time", "" + System.currentTimeMillis()))
                .getJSONObject("data").getString("id");
        PostActivity post = tile("水电维修");
        choosePlaceAndTime(post, "天府");
        post.findViewById(R.id.title_bar_text_action).performClick();
        // Instead of a new order, the form opens the unfinished one created above.
        assertEquals(unfinished, opened(post));
    }

    /** Waits for the showing "city not served" dialog. */
    private static Dialog locationDialog() {
        // The location dialog is told apart from other dialogs by having a click_know view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.click_know) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(shadows = TestSupport.CityGeocoder.class)
    public void postInAnUnservedCityShowsTheLocationDialog() throws Exception {
        TestSupport.login();
        // With the CityGeocoder shadow, this position resolves to a city that the home screen
        // reports as not served, so its dialog appears on start.
        TestSupport.fixAt("北京市", 39.9, 116.4);
        Activity home = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        Dialog homeDialog = locationDialog();
        homeDialog.findViewById(R.id.click_know).performClick();
        PostActivity post = tile(home, "水电维修");
        post.findViewById(R.id.title_bar_text_action).performClick();
        // The form shows its own location dialog, not the dismissed home one, and starts nothing.
        assertNotSame(homeDialog, locationDialog());
        assertNull(shadowOf(post).peekNextStartedActivity());
    }

    /** Checks the WebActivity the form started (title, page loaded); returns that page from the backend. */
    private static String page(PostActivity post, String title, String path) throws Exception {
        // The form's next started intent must be a WebActivity. Its title and the loaded URL,
        // config_url_base plus path, are both checked.
        Activity web = Robolectric.buildActivity(WebActivity.class, shadowOf(post).getNextStartedActivity()).setup().get();
        assertEquals(title, text(web, R.id.title_bar_title));
        assertEquals(post.getString(R.string.config_url_base) + path,
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // Returns the backend's page for the same path, so the caller can check its content.
        return backend(path);
    }

    @Test
    public void priceAndDoorFeeLinksOpenTheirPages() throws Exception {
        PostActivity post = tile("门窗维修");
        // Drains the place search intent so the next read is the page the link opens.
        shadowOf(post).getNextStartedActivity();
        post.findViewById(R.id.click_price).performClick();
        // 门窗维修 is served under type 3, so both links use paths beginning type/3/.
        assertTrue(page(post, "价格说明", "type/3/fee/html").contains("门窗维修起步价40元"));
        post.findViewById(R.id.click_agreement).performClick();
        assertTrue(page(post, "费用收取说明", "type/3/cause/html").contains("上门检测费20元"));
    }
}
