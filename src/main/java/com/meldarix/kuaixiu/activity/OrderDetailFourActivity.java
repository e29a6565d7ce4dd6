/*
 * Shows a finished order's worker and collects a star rating, optional praise flags and a note,
 * then offers a WeChat share. onCreate requests the order detail and the share link at the same
 * time. The detail callback fills the worker card and wires the stars, praise rows and submit
 * button to one shared click listener. Submitting posts a CommentEntry. On success the order is
 * marked commented and saved, and a share prompt opens once urlString is known, fetching it again
 * if the first request left it empty. Declining the prompt, or returning from a share, ends with
 * orderHandled().
 */
package com.meldarix.kuaixiu.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.OrderListViewModel;

public class OrderDetailFourActivity extends OrderDetail {

    private OrderListViewModel orderListViewModel;
    private Dialog noticeDialog;
    private Dialog shareDialog;
    /**
     * Filled by initStars() in order a to e; each view's tag holds its score, 1 to 5.
     */
    private View[] ratingStars;
    /**
     * Current rating, 0 when nothing is chosen; set from the tag of the tapped star.
     */
    private Integer rate;
    /**
     * Full share link built by the share or reShare callback; stays null until one of them
     * succeeds.
     */
    private String urlString;
    private EditText input;
    private boolean commented;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderListViewModel = new OrderListViewModel();
        setContentView(R.layout.activity_order_detail_four);

        hideContent();
        showProgressDialog();
        // Both requests run at once and may finish in either order; the comment success path
        // handles urlString still being empty.
        orderListViewModel.orderDetail(orderId, orderDetailResponse);
        orderListViewModel.shareUrl(share);
    }

    @Override
    protected void onCanceled() {

    }

    private void showWorker() {
        loadAvatar(R.id.avatar, order.workerAvatar);
        setText(R.id.label_worker_name, order.workerName);
        setText(R.id.label_worker_mobile, order.workerMobile);
        // Fills the three placeholders in order: service count, star score, comment count.
        String workerInfo = String.format("服务:%1$s 评分:%2$s 评论:%3$s", order.serviceCount, order.star, order.commentCount);
        setText(R.id.label_worker_info, workerInfo);
        input = (EditText) findViewById(R.id.input_description);
        input.setHint("给师傅一些感谢或者建议吧");

        // The phone action is hidden on this screen and the report action takes its place, dialing
        // the support line through onClickListener.
        findViewById(R.id.click_phone).setVisibility(View.GONE);
        findViewById(R.id.click_report).setVisibility(View.VISIBLE);
        findViewById(R.id.click_report).setOnClickListener(onClickListener);
    }

    private void showShareNotice() {
        noticeDialog = new Dialog(context, R.style.MyDialog);
        // Not cancelable, so the only way out is one of its two buttons: dismiss finishes via
        // orderHandled(), share opens the scene chooser.
        noticeDialog.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_comment_share_notice, null);
        layout.findViewById(R.id.click_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeDialog.dismiss();
                orderHandled();
            }
        });
        layout.findViewById(R.id.click_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeDialog.dismiss();
                showShareChoice();
            }
        });
        noticeDialog.setContentView(layout);
        Window dialogWindow = noticeDialog.getWindow();
        WindowManager wm = dialogWindow.getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Sizes the dialog to 90% of the screen width, so a 1080 px wide display gives 972 px.
        p.width = (int) (d.getWidth() * 0.9);
        dialogWindow.setAttributes(p);
        noticeDialog.show();
    }

    private void showShareChoice() {
        shareDialog = new Dialog(context, R.style.MyDialog);
        // Also not cancelable; it closes only through the friend button (scene 0) or the moment
        // button (scene 1).
        shareDialog.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_comment_share, null);
        layout.findViewById(R.id.click_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                shareWechat(0);
            }
        });
        layout.findViewById(R.id.click_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                shareWechat(1);
            }
        });
        shareDialog.setContentView(layout);
        Window dialogWindow = shareDialog.getWindow();
        WindowManager wm = dialogWindow.getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.9);
        dialogWindow.setAttributes(p);
        shareDialog.show();
    }

    private void shareWechat(int scene) {
        String title = getString(R.string.share_order);
        String content = getString(R.string.share_order);
        String url = urlString;
        // Set before leaving for the share so that onResume, which runs when the user comes back,
        // can finish the order.
        shared = true;
        shareToWechat(title, content, url, scene);
    }

    /**
     * True only between starting a share and the next onResume.
     */
    boolean shared;
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so a later resume does not call orderHandled() again.
        if (shared) {
            shared = false;
            orderHandled();
        }
    }

    private void initStars() {
        ratingStars = new View[]{
                findViewById(R.id.rating_a), findViewById(R.id.rating_b), findViewById(R.id.rating_c),
                findViewById(R.id.rating_d), findViewById(R.id.rating_e)
        };
        Integer score = 1;
        for (View view : ratingStars) {
            view.setOnClickListener(onClickListener);
            // Scores start at 1, so with rate 0 no star satisfies score <= rate.
            view.setTag(score);
            view.setSelected(true);
            score++;
        }
        // 0 means not rated yet. Every star is deselected here, and submitComment() refuses to submit until
        // one is tapped.
        rate = 0;
        rating();
    }

    private void rating() {
        // Selects every star up to the rating: rate 3 selects a, b and c and clears d and e.
        for (View view : ratingStars) {
            Integer score = (Integer) view.getTag();
            view.setSelected(score <= rate);
        }
    }

    private void showButton() {
        findViewById(R.id.container_action).setOnClickListener(onClickListener);
    }

    private void submitComment() {
        // Without a rating nothing is sent and no progress dialog is shown.
        if (rate == 0) {
            toast("请评分");
        } else {
            OrderListViewModel.CommentEntry comment = new OrderListViewModel.CommentEntry();
            // Every field is sent as a string; a rating of 4 becomes "4".
            comment.orderId = "" + order.id;
            comment.content = getInput(R.id.input_description);
            comment.star = "" + rate;
            comment.good = commentFlag(R.id.comment_a);
            comment.speed = commentFlag(R.id.comment_b);
            comment.professional = commentFlag(R.id.comment_c);
            comment.rational = commentFlag(R.id.comment_d);

            showProgressDialog();
            orderListViewModel.comment(comment, commentResponse);
        }
    }

    /**
     * Reads the Boolean tag kept by initComment and switchComment, so the result is "true" or
     * "false".
     */
    private String commentFlag(int id) {
        String tag = "" + (findViewById(id).getTag());
        return tag.toLowerCase();
    }

    private void initComments() {
        initComment(R.id.comment_a, "师傅态度很好");
        initComment(R.id.comment_b, "上门速度很快");
        initComment(R.id.comment_c, "维修十分专业");
        initComment(R.id.comment_d, "收费价格合理");
    }

    private void switchComment(View view) {
        // The tag starts as false in initComment, so each tap flips it and swaps the check icon to
        // match.
        Boolean tag = (Boolean) view.getTag();
        tag = !tag;
        view.setTag(tag);
        if (tag) {
            view.findViewById(R.id.check).setBackgroundResource(R.drawable.comment_checked);
        } else {
            view.findViewById(R.id.check).setBackgroundResource(R.drawable.comment_check);
        }
    }

    private void initComment(int id, String text) {
        View view = findViewById(id);
        view.setTag(false);
        view.setOnClickListener(onClickListener);

        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(text);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Star taps update the rating. Only the stars, the report action, the submit container
            // and the praise rows get this listener, so the final branch is reached only by praise
            // rows.
            if (R.id.rating_a == view.getId() || R.id.rating_b == view.getId() || R.id.rating_c == view.getId()
                    || R.id.rating_d == view.getId() || R.id.rating_e == view.getId()) {
                rate = (Integer) view.getTag();
                rating();
            } else if (R.id.click_report == view.getId()) {
                dial(getString(R.string.about_phone), "确认拨打快修客服热线");
            } else if (R.id.container_action == view.getId()) {
                submitComment();
            } else {
                switchComment(view);
            }
        }
    };

    private OrderListViewModel.CommentResponse commentResponse
            = new OrderListViewModel.CommentResponse() {
        @Override
        public void onReComment() {
            dismissProgressDialog();
            commented = true;
            orderHandled();
        }

        @Override
        public void onSuccess(ApiResult result) {
            commented = true;
            // Updates and saves the local order before the share step, so the record changes even
            // if no share follows.
            order.comment();
            orderListViewModel.saveUncompleted(order);

            // If the link requested in onCreate has already arrived, the prompt opens now.
            // Otherwise the progress dialog stays up and reShare fetches the link again, then
            // opens the prompt itself.
            if (!TextUtils.isEmpty(urlString)) {
                dismissProgressDialog();
                showShareNotice();
            } else {
                orderListViewModel.shareUrl(reShare);
            }
        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
            toast(message);
        }
    };

    private FetchDataListener share = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            OrderListViewModel.ShareUrl shareUrl = result.getModel(OrderListViewModel.ShareUrl.class);
            String uri = shareUrl.url;
            // Drops one leading slash before joining to the configured base, so "/a/b" becomes
            // base + "a/b".
            if (uri.startsWith("/")) {
                uri = uri.substring(1);
            }
            String base = getResources().getString(R.string.config_url_base);
            urlString = base + uri;
        }

        // A failed fetch leaves urlString empty, which makes a later successful comment request
        // the link again.
        @Override
        public void onFailure(String message) {

        }
    };

    private FetchDataListener reShare = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();

            OrderListViewModel.ShareUrl shareUrl = result.getModel(OrderListViewModel.ShareUrl.class);
            String uri = shareUrl.url;
            if (uri.startsWith("/")) {
                uri = uri.substring(1);
            }
            String base = getResources().getString(R.string.config_url_base);
            urlString = base + uri;

            showShareNotice();
        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
        }
    };

    private FetchDataListener orderDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            order = result.getModel(OrderListViewModel.Order.class);
            // Marks the loaded order as stage four before it is saved and shown.
            order.setStageFour();
            orderListViewModel.saveUncompleted(order);

            showContent();
            showWorker();
            showButton();
            // Stars and praise rows are set up only after the order loads, because these calls
            // create their tags and listeners.
            initStars();
            initComments();
        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
            toast(message);
        }
    };
}
