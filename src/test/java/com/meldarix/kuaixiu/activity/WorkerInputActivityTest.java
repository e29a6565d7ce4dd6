/*
 * Drives the recruit-a-master flow end to end under Robolectric. The list is opened before
 * anything is posted and must end in the empty label with a single footer. The form must then show
 * its coupon notice, take a picture through its dialog and a faked picker result, and post the
 * entered mobile, name and description. Posting finishes the form and starts the list, and that
 * started intent builds a new list whose first data row must show the posted values as pending.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.meldarix.kuaixiu.TestSupport;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Recruiting a master: the form (WorkerInputActivity) and the list it opens (WorkerInputListActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerInputActivityTest {

    @Test
    public void submitMasterWithPictureAndLocationListsItPending() throws Exception {
        TestSupport.login();
        TestSupport.fixAt("成都市", 30.66, 104.06);

        // none yet: the list shows its empty footer, once
        Activity none = Robolectric.buildActivity(WorkerInputListActivity.class).setup().get();
        // getRefreshableView gives the inner ListView; once a footer is added, its adapter counts
        // rows, headers and footers together, which is why the empty label is read at the last
        // position.
        ListView noneList = ((PullToRefreshListView) none.findViewById(R.id.pull_list)).getRefreshableView();
        // Lets main-looper tasks posted with up to 100 ms of delay run before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> "内容为空".equals(((TextView) noneList.getAdapter().getView(noneList.getCount() - 1, null, noneList)
                .findViewById(R.id.label_empty)).getText().toString()));
        assertEquals(1, noneList.getFooterViewsCount());

        final Activity activity = Robolectric.buildActivity(WorkerInputActivity.class).setup().get();
        final TextView coupon = (TextView) activity.findViewById(R.id.label_coupon);
        // The notice turns visible only after loading, so visibility is awaited before its text is
        // compared.
        waitFor(() -> coupon.getVisibility() == View.VISIBLE);
        assertEquals("您推荐的师傅通过审核后，您将获得价值20的优惠券", coupon.getText().toString());

        activity.findViewById(R.id.container_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second dialog item is the one that must start an activity for result, which the next
        // line reads back.
        shadowOf(dialog).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "master.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Handing back the very intent that was started lets Robolectric match the result to its
        // request code; the data is a file Uri to a real 800x600 JPEG, so decoding it can succeed.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> activity.findViewById(R.id.image).getVisibility() == View.VISIBLE);

        String mobile = TestSupport.newMobile();
        ((EditText) activity.findViewById(R.id.input_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.input_name)).setText("赵师傅");
        ((EditText) activity.findViewById(R.id.input_description)).setText("水电十年");
        activity.findViewById(R.id.click_post).performClick();
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkerInputListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(WorkerInputListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final ListView listView = ((PullToRefreshListView) list.findViewById(R.id.pull_list)).getRefreshableView();
        // Waits for at least one data row: with one header and one footer, the adapter count must
        // reach 3.
        waitFor(() -> listView.getAdapter().getCount() > listView.getHeaderViewsCount() + listView.getFooterViewsCount());
        // Position getHeaderViewsCount() is the first data row, which the asserts expect to be the
        // master just posted.
        View row = listView.getAdapter().getView(listView.getHeaderViewsCount(), null, listView);
        assertEquals("手机：" + mobile, ((TextView) row.findViewById(R.id.label_mobile)).getText().toString());
        assertEquals("待审核", ((TextView) row.findViewById(R.id.label_status)).getText().toString());
        assertEquals("姓名：赵师傅", ((TextView) row.findViewById(R.id.label_name)).getText().toString());
        assertEquals("水电十年", ((TextView) row.findViewById(R.id.label_description)).getText().toString());
    }
}
