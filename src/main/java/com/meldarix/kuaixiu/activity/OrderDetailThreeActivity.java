/*
 * Shows an order in the in-progress stage and lets the customer pay the repair fee. onCreate hides
 * the content and shows a progress dialog, then requests coupons and the order detail.
 * orderDetailResponse stores the order, marks it as stage three, saves it as uncompleted and sets
 * the amount to pay to the full price. It then renders the order, the worker card and a green pay
 * button. One click listener routes the pay, phone and coupon-explanation taps. A successful
 * return from request 8969 re-renders the order already held in memory.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.litesuits.android.widget.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailThreeActivity extends OrderDetail {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the detail request at the end of onCreate, which needs this instance.
        orderListViewModel = new OrderListViewModel();
        setContentView(R.layout.activity_order_detail_two);
        setTitleBar(OrderListViewModel.OrderState.PROCESS.display, "取消订单");
        // Content and the cancel action stay hidden until the detail response fills the views. A
        // failed request leaves them hidden and only shows a toast.
        hideContent();
        showRightAction(false);
        showProgressDialog();
        fetchCoupons(orderId);
        orderListViewModel.orderDetail(orderId, orderDetailResponse);
    }

    @Override
    protected void onLeftActionPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCanceled() {
        // When the base class reports a completed cancellation, this screen calls orderHandled
        // instead of finishing itself.
        orderHandled();
    }

    private void prepareOrder() {
        order.workerName = "张师傅";
        order.workerMobile = "18012345678";
        order.serviceCount = 100;
        order.praiseCount = 50;
        order.commentCount = 50;
        order.sn = "" + System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 8969 triggers a refresh. The views are rebuilt from the
        // order in memory, and no new fetch is made.
        if (resultCode == RESULT_OK && requestCode == 8969) {
            updateContent();
        }
    }

    private void showWorker() {
        loadAvatar(R.id.avatar, order.workerAvatar);
        setText(R.id.label_worker_name, order.workerName);
        setText(R.id.label_worker_mobile, order.workerMobile);
        // Each value is formatted with %s, so a null star prints as the text "null" rather than
        // failing.
        String workerInfo = String.format("服务:%1$s 评分:%2$s 评论:%3$s", order.serviceCount, order.star, order.commentCount);
        setText(R.id.label_worker_info, workerInfo);
        findViewById(R.id.click_report).setVisibility(View.GONE);
        findViewById(R.id.click_phone).setVisibility(View.VISIBLE);
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);
    }

    private void showButton() {
        TextView actionView = (TextView) findViewById(R.id.click_action);
        TextView label = (TextView) findViewById(R.id.label_question);
        // The button's click goes to the click_action branch of onClickListener, which opens the
        // pay dialog.
        actionView.setBackgroundResource(R.drawable.button_green);
        actionView.setText("维修完成，支付维修费");
        label.setText("可使用优惠券抵扣现金");
        findViewById(R.id.click_agreement).setOnClickListener(onClickListener);
        actionView.setOnClickListener(onClickListener);
    }

    private void updateContent() {
        // This runs after the first response and after onActivityResult. It reads only from order,
        // so order must already be set.
        showContent();
        showRightAction(true);
        findViewById(R.id.container_sn).setVisibility(View.VISIBLE);
        setText(R.id.label_name, order.typeName);
        setText(R.id.label_address, order.address);
        setText(R.id.label_time, order.comeDate);
        setText(R.id.label_sn, "订单号：" + order.sn);
        // This only ever makes the description row visible. With an empty remark, the row keeps
        // whatever visibility it already had.
        if (!TextUtils.isEmpty(order.remark)) {
            findViewById(R.id.container_description).setVisibility(View.VISIBLE);
            setText(R.id.label_description, order.remark);
        }
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);
        fillImages(linearLayout, order.pictures);
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        // order is null until the detail response arrives, so a press before then only runs the
        // base handler.
        if (order != null) {
            showCancelDialog();
        }
    }

    private FetchDataListener orderDetailResponse = new FetchDataListener() {

        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            // The steps run in a fixed order: mark stage three, save as uncompleted, set
            // needToPay, then render. The render methods read every field from order.
            order = apiResult.getModel(OrderListViewModel.Order.class);
            order.setStageThree();
            orderListViewModel.saveUncompleted(order);
            order.needToPay = order.price;
            updateContent();
            showWorker();
            showButton();
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (R.id.click_action == view.getId()) {
                // 付款
                payItem = new OrderListViewModel.PayItem();
                // Both prices start at the order price, so the pay item carries no price change
                // when the dialog opens.
                payItem.originPrice = order.price;
                payItem.changePrice = order.price;
                payItem.payType = OrderListViewModel.PayType.order;
                showPayDialog();
            } else if (R.id.click_phone == view.getId()) {
                // 打电话给师傅
                dial(order.workerMobile, "确认拨打师傅电话");
            } else if (R.id.click_agreement == view.getId()) {
                // Opens the coupon usage explanation page, whose address getUrl builds from the
                // coupon/html path.
                url("优惠券使用说明", getUrl("coupon/html"));
            }
        }

    };

    private LinearLayout.LayoutParams initImageSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        int edge = getResources().getDimensionPixelSize(R.dimen.edge_horizon);
        // The size fits four square images per row, with three gaps between them and an edge on
        // each side. Example: width 1080, gap 10, edge 20 gives (1080 - 30 - 40) / 4 = 252.5,
        // which is truncated to 252.
        int imageSize = (int) ((maxWidth - gap * 3 - edge * 2) / 4.0f);
        return new LinearLayout.LayoutParams(imageSize, imageSize);
    }

    private void fillImages(LinearLayout layout, List<String> pictures) {
        if (null != pictures && !pictures.isEmpty()) {
            layout.setVisibility(View.VISIBLE);
            List<ImageView> views = new ArrayList<>();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams imageLayoutParams = initImageSize();
            for (String path : pictures) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
                imageView.setLayoutParams(imageLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // indexOf returns the first match, so duplicate paths all get the gallery index of
                // their first occurrence.
                setGalleryTag(imageView, pictures, pictures.indexOf(path));
                loadImage(imageView, path);
                views.add(imageView);
            }
            int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
            int edge = 0;
            // The images share one LayoutParams instance. The edge passed here is 0, although the
            // image size above was computed with two edges subtracted.
            ViewUtils.addViews(this, layout, views, imageLayoutParams.width, Gravity.LEFT, gap, edge);
        } else {
            // A null or empty picture list hides the whole image row.
            layout.setVisibility(View.GONE);
        }
    }
}
