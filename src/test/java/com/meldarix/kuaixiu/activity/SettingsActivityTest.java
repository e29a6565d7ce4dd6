/*
 * Walks each row of SettingsActivity, opened from the home menu while logged out, then logs in to
 * check logout. click returns the intent a tap started, or null when the tap only shows a dialog
 * or toast. confirm checks the latest alert's message and accepts it. web builds a WebActivity and
 * waits out its progress dialog, and shownHtml waits for the HTML it loaded as data. A local
 * HttpServer stands in for the page source to check the empty state.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Settings (menu 关于我们) and the web pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the tap starts nothing, which the phone and rate checks rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dismissal, so the action the positive button triggered has run before the
        // next check.
        waitFor(() -> !dialog.isShowing());
    }

    /** Opens the WebActivity the intent names and waits until its request is answered. */
    private static Activity web(Intent intent, String title) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The latest dialog right after setup is taken as the request's progress dialog. The wait
        // also passes when no dialog was shown at all.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> progress == null || !progress.isShowing());
        assertEquals(title, ((TextView) web.findViewById(R.id.title_bar_title)).getText().toString());
        return web;
    }

    private static String shownHtml(Activity web) {
        WebView view = (WebView) web.findViewById(R.id.webview);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        // A loaded page must hide the empty container. Its HTML comes from the last
        // loadDataWithBaseURL call, not from a URL.
        assertEquals(View.GONE, web.findViewById(R.id.container_empty).getVisibility());
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void rowsOpenPagesDialClearRateAndLogOut() throws Exception {
        Activity home = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, click(home, R.id.menu_about)).setup().get();
        // Logged out, the logout row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.click_logout).getVisibility());

        assertTrue(shownHtml(web(click(settings, R.id.click_about), "关于我们")).contains("上门维修服务"));
        assertTrue(shownHtml(web(click(settings, R.id.click_rules), "条款约定")).contains("服务协议"));

        // Port 0 lets the system pick a free port. The server answers every path with the same
        // JSON body.
        HttpServer fragment = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fragment.createContext("/", ex -> {
            byte[] body = "{\"code\":0,\"data\":{\"html\":\"<p>片段</p>\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fragment.start();
        try {
            // Reuses the about intent but points its HTML extra at the local server. The screen
            // then shows its empty container and hides the web view.
            Intent intent = click(settings, R.id.click_about)
                    .putExtra(WebActivity.HTML, "http://127.0.0.1:" + fragment.getAddress().getPort() + "/");
            Activity web = web(intent, "关于我们");
            assertEquals(View.VISIBLE, web.findViewById(R.id.container_empty).getVisibility());
            assertEquals(View.GONE, web.findViewById(R.id.webview).getVisibility());
        } finally {
            // stop runs in finally, so the server is released even when an assertion fails.
            fragment.stop(0);
        }

        String help = settings.getString(R.string.config_url_base) + "help/html";
        Activity helpPage = web(click(settings, R.id.click_help), "帮助");
        // Help is loaded by URL, config_url_base plus help/html, unlike the about and rules pages,
        // which are loaded as data.
        assertEquals(help, shadowOf((WebView) helpPage.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(TestSupport.backend("help/html").contains("帮助"));

        // The phone row first asks for confirmation and starts nothing. The dial intent only
        // follows the positive button.
        assertNull(click(settings, R.id.click_phone));
        confirm("确认拨打快修客服热线");
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-123-4567", dial.getDataString());

        // Seeds both the memory and the disk cache of the shared ImageLoader, so clearing has
        // something to remove.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageLoader.getInstance().getMemoryCache().put("picture", picture);
        ImageLoader.getInstance().getDiskCache().save("picture", picture);
        assertTrue(ImageLoader.getInstance().getDiskCache().get("picture").exists());
        settings.findViewById(R.id.click_clear).performClick();
        confirm("确定清除缓存？");
        // Clearing runs behind a progress dialog. Both caches are checked only after it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        assertFalse(ImageLoader.getInstance().getDiskCache().get("picture").exists());

        // With no activity resolving the market intent, the rate row only toasts.
        assertNull(click(settings, R.id.click_rate));
        assertEquals("您的手机没有安装应用市场", ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.galletor.kuaixiu"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.market";
        store.activityInfo.name = "com.example.market.Details";
        // Registering a resolver for exactly this market intent makes the rate row start it.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), click(settings, R.id.click_rate).getData());

        TestSupport.login();
        // Built after login, so the new screen sees the logged-in user and shows logout.
        Activity loggedIn = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, loggedIn.findViewById(R.id.click_logout).getVisibility());
        loggedIn.findViewById(R.id.click_logout).performClick();
        confirm("确定退出当前账户？");
        assertFalse(User.load(User.class).loggedIn());
        assertTrue(loggedIn.isFinishing());
        // Logging out clears the saved user, then finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(loggedIn).getResultCode());
    }
}
