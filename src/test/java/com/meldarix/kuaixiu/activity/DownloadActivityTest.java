/*
 * Covers the update path. Starting the home screen asks the backend for the latest version, and a
 * newer one raises a dialog. Accepting it downloads an apk into the app's files directory and
 * shows progress in a notification. The download then fails, is deleted, or goes to the installer,
 * depending on whether its package and signatures match the installed app. The test arranges what
 * sits at the apk path before each acceptUpdate call; the static update screen is checked
 * separately.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.kuaixiu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * The update check at start, the download it offers, and the update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /** Starts the app while the backend's latest version is 2.0 and accepts the update it offers. */
    private static Activity acceptUpdate() throws Exception {
        Activity home;
        // The stub's latest version is raised only while the home screen starts and the offer
        // shows, and the finally puts it back to 1.0 even if the wait fails.
        TestSupport.backend("stub/version", "latest", "2.0");
        try {
            home = Robolectric.buildActivity(KuaixiuActivity.class).setup().get();
            // The version answer comes back asynchronously, so the test polls until a dialog is
            // showing.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            TestSupport.backend("stub/version", "latest", "1.0");
        }
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否更新？", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return home;
    }

    /**
     * Reads one extra from the notification with the download id. It returns null when none is
     * posted, while String.valueOf turns a missing extra into the string "null".
     */
    private static String notification(String extra) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(R.id.notification_download);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(extra));
    }

    @Test
    public void acceptedUpdateDownloadsAndInstallsOnlyAMatchingApk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "kuaixiu.apk");

        // A folder where the apk belongs: the download fails and says so.
        assertTrue(new File(apk, "in-the-way").mkdirs());
        acceptUpdate();
        waitFor(() -> "下载失败,请重新下载".equals(notification(Notification.EXTRA_TEXT)));
        // Both deletes must succeed so that the next case starts with nothing at the apk path.
        assertTrue(new File(apk, "in-the-way").delete() && apk.delete());

        // An apk that isn't this app's is deleted after the download, whose progress shows.
        Activity home = acceptUpdate();
        // The progress reaches 100% and the file is then removed, since no archive info is set yet
        // for this path.
        waitFor(() -> "100%".equals(notification(Notification.EXTRA_TEXT)) && !apk.exists());
        assertEquals("正在下载", notification(Notification.EXTRA_TITLE));
        // A download that does not match the app starts no installer.
        assertNull(shadowOf(home).getNextStartedActivity());

        // One that matches the installed package goes to the installer.
        PackageManager pm = app.getPackageManager();
        // The installed package and the archive at the apk path get the same package name and the
        // same signature array, so the download counts as matching.
        Signature[] signed = {new Signature("30820122")};
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signed;
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
        home = acceptUpdate();
        // Since home is reassigned, this effectively final copy is what the lambda can capture.
        Activity started = home;
        waitFor(() -> shadowOf(started).peekNextStartedActivity() != null);
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The download notification is cleared once the installer starts.
        assertNull(notification(Notification.EXTRA_TEXT));
        try (ZipFile zip = new ZipFile(apk)) {
            // The served apk is a zip whose version.txt names 2.0.
            assertTrue(new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes()).contains("2.0"));
        }
    }

    @Test
    public void showsLayoutAndTitle() {
        Activity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals("应用更新", ((TextView) activity.findViewById(R.id.title_bar_title)).getText().toString());
        assertTrue(shows(activity.findViewById(android.R.id.content), "新版本正在下载，下载进度请查看通知栏。"));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; any other leaf
     * view yields false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
