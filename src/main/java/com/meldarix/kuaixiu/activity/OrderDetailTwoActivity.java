/*
 * Shows an order that is waiting for the repairer and watches it until its state changes. The
 * first detail response saves the order, registers a receiver for order push broadcasts and starts
 * a one-minute polling timer before rendering. Polling and pushes both feed checkRefresh. It hands
 * a processing order to the stage-three view and shows a dialog for a cancelled one. For an order
 * still waiting, it refetches so a changed worker can be re-rendered. stopUpdates removes the
 * receiver and timer, both on destroy and before the setup is rebuilt.
 */
package com.meldarix.kuaixiu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.meldarix.kuaixiu.push.PushMessage;
import com.litesuits.android.widget.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 待维修
 */
public class OrderDetailTwoActivity extends OrderDetail {

    /**
     * A null value means no timer is running. stopUpdates sets it back to null so onResume knows
     * it may start a new one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Holds tap timestamps for checkStatus. It is created on the first tap and cleared when a
     * check fires.
     */
    private List<Long> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderListViewModel = new OrderListViewModel();
        setContentView(R.layout.activity_order_detail_two);
        setTitleBar(OrderListViewModel.OrderState.WAITING_REPAIR.display, "取消订单");
        hideContent();
        // The right action stays hidden and disabled until updateContent shows it for a waiting
        // order.
        disableRightAction();
        showRightAction(false);
        showProgressDialog();
        fetchCoupons(orderId);
        orderListViewModel.orderDetail(orderId, orderDetailResponse);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and cancels the timer, so neither can call back into the
        // finished activity.
        stopUpdates();
    }

    @Override
    protected void onLeftActionPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume, while order is still null. In that case
        // checkResponse's listener simply drops the result.
        checkResponse();
        // The timer is restarted only when an order is loaded and no timer exists, so repeated
        // resumes never stack timers.
        if (null != order && null == countDownTimer) {
            timer();
        }
    }

    private void timer() {
        // 每1分钟更新一下
        countDownTimer = new CountDownTimer(24 * 60 * 60 * 1000, 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                checkResponse();
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();
    }

    private void checkResponse() {
        // Uses the same detail request as the initial load, but the result goes to checkRefresh
        // instead of the renderer.
        orderListViewModel.orderDetail(orderId, checkResponse);
    }

    /**
     * Results are ignored until the first order has loaded. Failures are dropped silently, and the
     * next tick tries again.
     */
    private FetchDataListener checkResponse = new FetchDataListener() {

        @Override
        public void onSuccess(ApiResult apiResult) {
            OrderListViewModel.Order tempOrder = apiResult.getModel(OrderListViewModel.Order.class);
            if (null != order) {
                checkRefresh(tempOrder);
            }
        }

        @Override
        public void onFailure(String description) {

        }
    };

    /**
     * Processing is checked first, so a processing order always advances. The cancelled dialog is
     * skipped while inProcess is set. A push supplies only the status and id, so a waiting order
     * needs a full fetch before workers can be compared. Any other state is ignored.
     */
    private void checkRefresh(OrderListViewModel.Order tempOrder) {
        if (tempOrder.isProcess()) {
            next(tempOrder);
        } else if (tempOrder.isCancelled() && !inProcess) {
            showCancelledDialog();
        } else if (tempOrder.isWaitingRepair()) {
            orderListViewModel.orderDetail(orderId, refreshOrder);
        }
    }

    private FetchDataListener refreshOrder = new FetchDataListener() {

        @Override
        public void onSuccess(ApiResult apiResult) {
            OrderListViewModel.Order tempOrder = apiResult.getModel(OrderListViewModel.Order.class);
            // Only a different worker name causes a re-render. The same name leaves the screen and
            // the running updates untouched.
            if (null != order && !tempOrder.workerName.equals(order.workerName)) {
                // Stopping first unregisters the receiver and cancels the timer. Without it,
                // startReceiver and timer below would register a second receiver and run two timers.
                stopUpdates();
                order = tempOrder;
                // If the refreshed order is no longer waiting, updates have already been stopped
                // and are not restarted here.
                if (order.isWaitingRepair()) {
                    orderListViewModel.saveUncompleted(order);
                    order.needToPay = order.price;
                    startReceiver();
                    timer();
                    updateContent();
                    showWorker();
                    showButton();
                }
            }
        }

        @Override
        public void onFailure(String description) {

        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also accepts WORKER_COUNT, but only ORDER broadcasts are acted on. A
            // message without a PushMessage extra is ignored.
            if (TextUtils.equals(intent.getAction(), "com.meldarix.kuaixiu.ACTION.ORDER")) {
                PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(PushMessage.class.getName());
                if (pushMessage == null) {
                    return;
                }
                OrderListViewModel.Order tempOrder = new OrderListViewModel.Order();
                tempOrder.status = pushMessage.status;
                tempOrder.id = pushMessage.orderId;
                // Pushes for other orders, or any push arriving before the first load, are
                // ignored.
                if (null != order && tempOrder.id == order.id) {
                    checkRefresh(tempOrder);
                }
            }
        }
    };

    private void next(OrderListViewModel.Order tempOrder) {
        // Marks the fetched order as stage three before handing it to the base class's
        // orderDetail.
        tempOrder.setStageThree();
        orderDetail(tempOrder);
    }

    /**
     * This flag ensures unregisterReceiver runs only after a registration. Unregistering a
     * receiver that is not registered throws IllegalArgumentException on Android.
     */
    private boolean receiverStarted;

    private void startReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // High priority places this receiver early among the receivers of an ordered broadcast.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("com.meldarix.kuaixiu.ACTION.ORDER");
        intentFilter.addAction("com.meldarix.kuaixiu.ACTION.WORKER_COUNT");
        registerOrderReceiver(broadcastReceiver, intentFilter);
        receiverStarted = true;
    }

    private void stopUpdates() {
        if (receiverStarted && null != broadcastReceiver) {
            unregisterReceiver(broadcastReceiver);
            receiverStarted = false;
        }
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onCanceled() {
        // Closes the screen once the base class reports that the cancellation is done.
        finish();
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
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
    }

    private void showWorker() {
        loadAvatar(R.id.avatar, order.workerAvatar);
        setText(R.id.label_worker_name, order.workerName);
        setText(R.id.label_worker_mobile, order.workerMobile);
        String workerInfo = String.format("服务:%1$s 评分:%2$s 评论:%3$s", order.serviceCount, order.star, order.commentCount);
        setText(R.id.label_worker_info, workerInfo);
        findViewById(R.id.click_report).setVisibility(View.GONE);
        findViewById(R.id.click_phone).setVisibility(View.VISIBLE);
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);
        // Taps on the worker card go through the checkStatus debounce before the order is polled.
        findViewById(R.id.container_worker).setOnClickListener(onClickListener);
    }

    private void showButton() {
        TextView actionView = (TextView) findViewById(R.id.click_action);
        TextView label = (TextView) findViewById(R.id.label_question);
        // The grey button gets no click listener in this stage, so it only shows the waiting
        // caption.
        actionView.setBackgroundResource(R.drawable.button_grey);
        actionView.setText("等待师傅上门");
        label.setText("如需取消订单，请联系师傅");
        findViewById(R.id.click_agreement).setOnClickListener(onClickListener);
    }

    private void updateContent() {
        showContent();
        showRightAction(true);
        findViewById(R.id.container_sn).setVisibility(View.VISIBLE);
        setText(R.id.label_name, order.typeName);
        setText(R.id.label_address, order.address);
        setText(R.id.label_time, order.comeDate);
        setText(R.id.label_sn, "订单号：" + order.sn);
        if (!TextUtils.isEmpty(order.remark)) {
            findViewById(R.id.container_description).setVisibility(View.VISIBLE);
            setText(R.id.label_description, order.remark);
        }
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);
        fillImages(linearLayout, order.pictures);
    }

    private FetchDataListener orderDetailResponse = new FetchDataListener() {

        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            order = apiResult.getModel(OrderListViewModel.Order.class);
            // For an order not waiting for repair, only the progress dialog is dismissed. The
            // content stays hidden, and no receiver or timer is started.
            if (order.isWaitingRepair()) {
                orderListViewModel.saveUncompleted(order);
                order.needToPay = order.price;
                startReceiver();
                timer();
                updateContent();
                showWorker();
                showButton();
            }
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
            if (R.id.click_phone == view.getId()) {
                // 打电话给师傅
                dial(order.workerMobile, "确认拨打师傅电话");
            } else if (R.id.click_agreement == view.getId()) {
                // Opens the order cancellation explanation page, whose address getUrl builds from
                // the close/order/html path.
                url("订单取消说明", getUrl("close/order/html"));
            } else if (R.id.container_worker == view.getId()) {
                checkStatus();
            }
        }

    };

    private LinearLayout.LayoutParams initImageSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        int edge = getResources().getDimensionPixelSize(R.dimen.edge_horizon);
        // Example: width 720, gap 8, edge 16 gives (720 - 24 - 32) / 4 = 166 pixels for each
        // square image.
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
                // Duplicate paths all get the gallery index of their first occurrence.
                setGalleryTag(imageView, pictures, pictures.indexOf(path));
                loadImage(imageView, path);
                views.add(imageView);
            }
            int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
            int edge = 0;
            ViewUtils.addViews(this, layout, views, imageLayoutParams.width, Gravity.LEFT, gap, edge);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    // Only the last tap within two seconds triggers a status check
    private void checkStatus() {
        final long now = System.currentTimeMillis();
        if (null == records) {
            records = new ArrayList<>();
        }
        // Example: taps at 0, 500 and 1500 ms post three runnables. The ones for 0 and 500 see a
        // newer last entry and do nothing. Only the one for 1500 clears the list and polls, at
        // 3500 ms.
        records.add(now);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (now == records.get(records.size() - 1)) {
                    records.clear();
                    checkResponse();
                }
            }
        }, 2000);
    }
}
