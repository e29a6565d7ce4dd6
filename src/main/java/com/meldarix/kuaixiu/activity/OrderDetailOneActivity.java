/*
 * Shows an order still waiting for a worker and watches for it to move on. When the detail load
 * finds the order waiting, the screen fills in its type, address, time, remark and photos. It also
 * shows how many nearby workers were found, registers a push receiver and starts a timer that
 * re-queries the order every minute for a day. Resuming, tapping the top area (debounced by two
 * seconds) and order pushes all feed a status into next(). next() passes orders now waiting for
 * repair or in process to orderDetail() as stage two or three. onDestroy unregisters the receiver
 * and cancels the timer.
 */
package com.meldarix.kuaixiu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.litesuits.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderDetailOneActivity extends OrderDetail {

    private CountDownTimer countDownTimer;
    /**
     * Timestamps of taps on the top area, used by checkStatus() to run one query per burst of
     * taps.
     */
    private List<Long> records;
    /**
     * Lets stopUpdates() unregister only a receiver that was actually registered.
     */
    private boolean receiverStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail_one);

        setTitleBar("待受理", " 取消订单");
        showTitleDivider();
        showProgressDialog();
        hideContent();

        fetchCoupons(orderId);

        orderListViewModel.orderDetail(orderId, orderDetailResponse);
    }

    @Override
    protected void onCanceled() {
        orderHandled();
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        if (order != null) {
            showCancelDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polls the status on every resume; the timer is restarted here only when the order has
        // loaded and no timer is running.
        checkResponse();

        if (order != null && countDownTimer == null) {
            timer();
        }
    }

    private void timer() {
        // Runs for 24 hours and ticks every 60,000 ms, so up to 1,440 status polls; nothing
        // happens when it ends.
        countDownTimer = new CountDownTimer(24 * 60 * 60 * 1000, 60 * 1000) {
            public void onTick(long millisUntilFinished) {
                checkResponse();
            }

            public void onFinish() {

            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onLeftActionPressed() {
    }

    private void next(OrderListViewModel.Order changedOrder) {
        // Any other status, such as still waiting for a worker, leaves the screen as it is.
        if (changedOrder.isWaitingRepair()) {
            changedOrder.setStageTwo();
            orderDetail(changedOrder);
        } else if (changedOrder.isProcess()) {
            changedOrder.setStageThree();
            orderDetail(changedOrder);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only order actions are handled; the worker-count action in the filter reaches this
            // receiver but falls through.
            if (TextUtils.equals(intent.getAction(), "com.meldarix.kuaixiu.ACTION.ORDER")) {
                PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(PushMessage.class.getName());
                if (pushMessage == null) {
                    return;
                }
                // A bare order carrying only status and id is enough for next() to pick the stage.
                OrderListViewModel.Order tempOrder = new OrderListViewModel.Order();
                tempOrder.status = pushMessage.status;
                tempOrder.id = pushMessage.orderId;

                // Pushes for other orders, or pushes that arrive before the detail has loaded, are
                // ignored.
                if (order != null && tempOrder.id == order.id) {
                    next(tempOrder);
                }
            }
        }
    };

    private void startReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("com.meldarix.kuaixiu.ACTION.ORDER");
        intentFilter.addAction("com.meldarix.kuaixiu.ACTION.WORKER_COUNT");

        registerOrderReceiver(broadcastReceiver, intentFilter);
        receiverStarted = true;
    }

    private void stopUpdates() {
        if (receiverStarted && broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            // Set to null after unregistering so a second call skips this block.
            broadcastReceiver = null;
            receiverStarted = false;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopUpdates();
    }

    private void checkResponse() {
        orderListViewModel.orderDetail(orderId, checkResponse);
    }

    private void updateContent() {
        showContent();

        setText(R.id.label_name, order.typeName);
        setText(R.id.label_address, StringUtils.getAddress(order.address));
        setText(R.id.label_time, order.comeDate);

        if (!TextUtils.isEmpty(order.remark)) {
            findViewById(R.id.container_description).setVisibility(View.VISIBLE);
            setText(R.id.label_description, order.remark);
        }

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);
        fillImages(linearLayout, order.pictures);
    }

    private LinearLayout.LayoutParams initImageSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        int edge = getResources().getDimensionPixelSize(R.dimen.edge_horizon);

        // Fits four images per row, with three gaps between them and an edge on each side. Width
        // 1080, edge 30 and gap 10 give (1080 - 60 - 30) / 4 = 247 px after truncation.
        int imageSize = (int) (((float)width - edge * 2 - gap * 3) / 4);
        return new LinearLayout.LayoutParams(imageSize, imageSize);
    }

    private void fillImages(LinearLayout linearLayout, List<String> pictures) {
        // A null or empty picture list hides the row entirely.
        if (pictures == null || pictures.isEmpty()) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            List<ImageView> imageViewList = new ArrayList<ImageView>();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams imageLayoutParams = initImageSize();
            for (String picture : pictures) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
                imageView.setLayoutParams(imageLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // indexOf finds the first match, so repeated URLs all get the index of the first
                // copy.
                setGalleryTag(imageView, pictures, pictures.indexOf(picture));
                loadImage(imageView, picture);
                imageViewList.add(imageView);
            }

            int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
            int edge = 0;
            ViewUtils.addViews(this, linearLayout, imageViewList, imageLayoutParams.width, Gravity.LEFT, gap, edge);
        }
    }

    private void checkStatus() {
        final long now = System.currentTimeMillis();
        if (records == null) {
            records = new ArrayList<>();
        }
        // Each tap adds its time; only the runnable whose time is still the newest when it fires
        // runs the query.
        records.add(now);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With taps at 0 ms and 1500 ms, the first runnable at 2000 ms sees a newer entry
                // and does nothing. The second, at 3500 ms, clears the list and queries.
                if (now == records.get(records.size() - 1)) {
                    records.clear();
                    checkResponse();
                }
            }
        }, 2000);
    }

    private void updateWorkerCount(int workerCount) {
        findViewById(R.id.container_top).setOnClickListener(onClickListener);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Working hours run from 9:00 to 20:59 by the device clock; outside them the worker count
        // is not shown.
        boolean inWorkerTime = hour >= 9 && hour < 21;
        TextView label = (TextView) findViewById(R.id.label_count);
        if (!inWorkerTime) {
            label.setText("您好，我们的工作时间为9:00-21:00");
        } else if (workerCount == 0) {
            label.setText("若有疑问，请拨打" + getString(R.string.about_phone));
            // Only in this case is the label clickable, leading to the hotline dialer.
            label.setOnClickListener(onClickListener);
        } else {
            String prefix = "在附近为您找到";
            String suffix = "个师傅，正在为您挑选中，请稍后";
            // The prefix is 7 characters, so a count of 12 is coloured over characters 7 to 9.
            String count = "" + workerCount;
            String text = prefix + count + suffix;
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), prefix.length(), prefix.length() + count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //设置指定位置textview的颜色
            label.setText(ss);
        }
    }

    private FetchDataListener checkResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            OrderListViewModel.Order tempOrder = result.getModel(OrderListViewModel.Order.class);
            next(tempOrder);
        }

        @Override
        public void onFailure(String message) {

        }
    };

    private FetchDataListener orderDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            order = result.getModel(OrderListViewModel.Order.class);

            // For any other status the order is not saved, nothing is registered and the content
            // stays hidden.
            if (order.isWaitingMaster()) {
                orderListViewModel.saveUncompleted(order);

                startReceiver();
                timer();
                updateContent();
                updateWorkerCount(order.masterCount);
            }
        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
            toast(message);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_phone == view.getId()) {
                dial(getString(R.string.about_phone), "确认拨打快修客服热线");
            } else if (R.id.label_count == view.getId()) {
                dial(getString(R.string.about_phone), "确认拨打快修客服热线");
            } else if (R.id.container_top == view.getId()) {
                // Taps here are debounced, so a burst of taps yields one status query.
                checkStatus();
            }
        }
    };
}
