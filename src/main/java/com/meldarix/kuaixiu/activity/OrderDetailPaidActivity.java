/*
 * Shows a finished, paid order with its address, remark, worker and photos, and lets the user call
 * the worker or open a comment screen. onCreate disables the phone button, shows a progress dialog
 * and fetches the detail by the id string in the intent. The response replaces the order and calls
 * updateContent, which shows the comment action only when the order has no comment yet. The
 * comment action opens CommentActivity with request code 8970, and a RESULT_OK reply for that code
 * hides the action again. Photos are inflated as square ImageViews sized from the screen width and
 * handed to ViewUtils.addViews.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.activity.ActivityBase;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.litesuits.android.widget.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailPaidActivity extends KuaixiuActivityBase {
    private OrderListViewModel orderListViewModel;
    /**
     * Begins as the intent's serialized order and is replaced by the parsed detail. The comment
     * screen receives whichever copy is current.
     */
    private OrderListViewModel.Order order;

    private FetchDataListener orderDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            // updateContent runs only after this assignment, so every label and the comment action
            // reflect the server copy.
            order = result.getModel(OrderListViewModel.Order.class);
            updateContent();
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };
    private FetchDataListener cancelResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            toast("取消订单成功");
            dismissProgressDialog();
            // Updates the held order in memory and repaints, without a new detail request.
            order.cancel();
            updateContent();
        }

        @Override
        public void onFailure(String description) {
            toast(description);
            dismissProgressDialog();
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds workerMobile, set in updateContent, which also enables the button.
            if (R.id.click_phone == v.getId()) {
                dial((String) v.getTag(), "确认拨打师傅电话");
            }
            if (R.id.click_action == v.getId()) {
                notice(new ActivityBase.CallBack() {
                    @Override
                    public void call() {
                        showProgressDialog();
                        orderListViewModel.start(String.valueOf(order.id), startResponse);
                    }
                }, "确定开始维修？");
            }
        }
    };

    private FetchDataListener startResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            go.name(OrderDetailWorkingActivity.class).param(String.class.getName(), String.valueOf(order.id)).goAndFinishCurrent();
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderListViewModel = new OrderListViewModel();
        setContentView(R.layout.activity_order_detail_paid);
        // The second argument labels the right action, and showRightAction(false) keeps it hidden
        // until updateContent decides from hasCommand.
        setTitleBar("已完成", "评论");
        showRightAction(false);

        order = (OrderListViewModel.Order) getIntent().getSerializableExtra(OrderListViewModel.Order.class.getName());
        // Only the phone button is wired here, and it stays disabled until updateContent sets its
        // tag.
        findViewById(R.id.click_phone).setEnabled(false);
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);

        showProgressDialog();
        String orderId = getIntent().getStringExtra(String.class.getName());
        orderListViewModel.orderDetail(orderId, orderDetailResponse);
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        // The order object itself is passed, under the Order class name key. The request code 8970
        // must match the check in onActivityResult.
        go.name(CommentActivity.class).param(OrderListViewModel.Order.class.getName(), order).goForResult(8970);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must match. A cancelled or unrelated result
        // leaves the comment action shown.
        if (resultCode == RESULT_OK && requestCode == 8970) {
            showRightAction(false);
        }
    }

    private void updateContent() {
        setText(R.id.label_worker_name, order.workerName);
        findViewById(R.id.click_phone).setEnabled(true);
        findViewById(R.id.click_phone).setTag(order.workerMobile);
        // The comment action shows only while hasCommand is false, so an order that already has a
        // comment keeps it hidden.
        showRightAction(!order.hasCommand);

        if (order.hasWorker()) {
            findViewById(R.id.container_worker).setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            setText(R.id.label_service_count, "" + order.serviceCount);
            setText(R.id.label_like_count, "" + order.praiseCount);
            setText(R.id.label_dislike_count, "" + order.treadCount);
            loadAvatar(R.id.avatar, order.workerAvatar);
        }

        setText(R.id.label_address, order.address);
        setText(R.id.label_description, order.remark);
        setText(R.id.label_name, order.typeName);
        setText(R.id.label_sn, order.sn);
        // This screen formats the date with SDF_B, while the appoint and canceled screens use
        // SDF_A.
        setText(R.id.label_time, Constant.Time.SDF_B.format(order.createdDate));
        setText(R.id.label_price, money(order.price));
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);
        // fillImages returns at once for a null or empty list, so the container keeps whatever the
        // layout gives it.
        fillImages(linearLayout, order.pictures);
    }

    private LinearLayout.LayoutParams initImageSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        // Fits four squares and five gaps into the screen width. For example, a width of 1080 px
        // and a gap of 20 px give (1080 − 100) / 4 = 245 px per side. The int cast drops any
        // fraction.
        int size = (int) (((float) widthPixels - gap * 5) / 4.0f);
        return new LinearLayout.LayoutParams(size, size);
    }

    private void fillImages(LinearLayout linearLayout, List<String> imagePathList) {
        if (imagePathList == null || imagePathList.isEmpty()) {
            return;
        }
        ImageView imageView;
        List<ImageView> imageViewList = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A single LayoutParams instance is shared by every image view, and its width is also
        // passed to addViews below.
        LinearLayout.LayoutParams layoutParams = initImageSize();
        for (String imagePath : imagePathList) {
            // Inflated without a parent, so the params set on the next line are the only layout
            // params the view gets.
            imageView = (ImageView) inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // bind image data.
            setGalleryTag(imageView, imagePathList, imagePathList.indexOf(imagePath));
            loadImage(imageView, imagePath);
            imageViewList.add(imageView);
        }
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        // Uses the same ui_margin_d gap as initImageSize for spacing, so the computed square size
        // and the laid-out gaps agree.
        ViewUtils.addViews(this, linearLayout, imageViewList, layoutParams.width, Gravity.LEFT, gap, gap);
    }
}
