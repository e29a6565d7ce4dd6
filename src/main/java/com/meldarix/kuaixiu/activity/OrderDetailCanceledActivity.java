/*
 * Shows a cancelled order with the same request and response flow as the other detail screens,
 * using the canceled layout and title. onCreate disables the action and phone buttons, shows a
 * progress dialog and fetches the detail by the id string in the intent. The detail listener
 * replaces the order and calls updateContent, which fills the labels, stores the worker's number
 * and enables both buttons. A confirmed start opens OrderDetailWorkingActivity and finishes this
 * screen. A confirmed cancel updates the order locally and redraws it.
 */
package com.meldarix.kuaixiu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.activity.ActivityBase;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.model.OrderListViewModel;

public class OrderDetailCanceledActivity extends KuaixiuActivityBase {
    private OrderListViewModel orderListViewModel;
    /**
     * Taken from the intent at creation, then replaced by the parsed detail. Every listener and
     * updateContent read whichever value is current.
     */
    private OrderListViewModel.Order order;
    private TextView actionView;

    private FetchDataListener orderDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            // Parses the response into an Order, discarding the copy that came through the intent.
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
            // The order's state changes only in memory, and updateContent repaints the screen from
            // it.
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
                        // The id is converted with String.valueOf before it goes to the view
                        // model.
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
            // The next screen gets the id under the same String class name key this screen reads,
            // and this activity finishes.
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
        setContentView(R.layout.activity_order_detail_canceled);
        setTitleBar("已取消");
        // updateContent here never re-shows the right action, so it stays hidden after creation.
        showRightAction(false);

        order = (OrderListViewModel.Order) getIntent().getSerializableExtra(OrderListViewModel.Order.class.getName());
        actionView = (TextView) findViewById(R.id.click_action);
        actionView.setEnabled(false);
        // The disabled buttons block taps until the detail arrives, because until then the phone
        // tag is unset.
        findViewById(R.id.click_phone).setEnabled(false);
        actionView.setOnClickListener(onClickListener);
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);

        showProgressDialog();
        // The request id comes from a separate String extra, not from the serialized order.
        String orderId = getIntent().getStringExtra(String.class.getName());
        orderListViewModel.orderDetail(orderId, orderDetailResponse);
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        notice(new ActivityBase.CallBack() {
            @Override
            public void call() {
                orderListViewModel.cancel(order, cancelResponse);
            }
        }, "确定取消订单？");
    }

    private void updateContent() {
        actionView.setEnabled(true);
        setText(R.id.label_worker_name, order.workerName);
        findViewById(R.id.click_phone).setEnabled(true);
        findViewById(R.id.click_phone).setTag(order.workerMobile);

        // Worker statistics and avatar are filled only when hasWorker is true. Otherwise the
        // container and divider keep their layout visibility.
        if (order.hasWorker()) {
            findViewById(R.id.container_worker).setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            setText(R.id.label_service_count, "" + order.serviceCount);
            setText(R.id.label_like_count, "" + order.praiseCount);
            setText(R.id.label_dislike_count, "" + order.treadCount);
            loadAvatar(R.id.avatar, order.workerAvatar);
        }

        setText(R.id.label_name, order.typeName);
        setText(R.id.label_sn, order.sn);
        // The creation date is formatted with Constant.Time.SDF_A and the price with money().
        setText(R.id.label_time, Constant.Time.SDF_A.format(order.createdDate));
        setText(R.id.label_price, money(order.price));
    }
}
