/*
 * Shows an order waiting for repair, with worker details, a call button, a start action and a
 * cancel action in the title bar. onCreate disables the buttons, shows a progress dialog and
 * fetches the detail by the id string in the intent. updateContent fills all worker fields,
 * enables the buttons and shows the cancel action. Starting and cancelling both call
 * OrderListUtil.refresh(true) and then move to OrderDetailWorkingActivity or
 * OrderDetailCanceledActivity, finishing this screen. Every response listener dismisses the
 * progress dialog.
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
import com.meldarix.kuaixiu.util.OrderListUtil;

public class OrderDetailWaitActivity extends KuaixiuActivityBase {
    private OrderListViewModel orderListViewModel;
    /**
     * Replaced by the detail response. Cancel and start use this object's id to build the next
     * screen's intent.
     */
    private OrderListViewModel.Order order;
    private TextView actionView;

    private FetchDataListener orderDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            // Overwrites the intent copy, so the id used for start and cancel comes from the
            // server response.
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
            // The local state is changed before the list refresh and the move to the cancelled
            // screen.
            order.cancel();
            OrderListUtil.refresh(true);
            // The move to OrderDetailCanceledActivity is posted on handler and runs 200 ms later,
            // not inside this callback. It passes the id under the String class name key and
            // finishes this screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    go.name(OrderDetailCanceledActivity.class).param(String.class.getName(), String.valueOf(order.id)).goAndFinishCurrent();
                }
            }, 200);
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
            if (R.id.click_phone == v.getId()) {
                String phone = (String) v.getTag();
                dial(phone, "确认拨打师傅电话");
            } else if (R.id.click_action == v.getId()) {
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
            // Refreshes the order list before leaving, then opens the working screen for the same
            // id and finishes this one.
            OrderListUtil.refresh(true);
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
        setContentView(R.layout.activity_order_detail_wait);
        setTitleBar("等待维修", "取消");
        // The cancel action stays hidden until the detail arrives, and updateContent shows it only
        // once an order exists to cancel.
        showRightAction(false);

        order = (OrderListViewModel.Order) getIntent().getSerializableExtra(OrderListViewModel.Order.class.getName());
        actionView = (TextView) findViewById(R.id.click_action);
        actionView.setEnabled(false);
        // Both buttons stay disabled until the detail fills the phone tag and the order.
        findViewById(R.id.click_phone).setEnabled(false);
        actionView.setOnClickListener(onClickListener);
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);

        showProgressDialog();
        String orderId = getIntent().getStringExtra(String.class.getName());
        // The id is read from the String extra, not from the serialized order extra.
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
        // The cancel action becomes visible only after a successful detail load, so a failed load
        // leaves it hidden.
        showRightAction(true);
        setText(R.id.label_worker_name, order.workerName);
        findViewById(R.id.click_phone).setEnabled(true);
        findViewById(R.id.click_phone).setTag(order.workerMobile);
        // Unlike the other detail screens, the avatar and counts are set without checking
        // hasWorker.
        loadAvatar(R.id.avatar, order.workerAvatar);

        setText(R.id.label_name, order.typeName);
        setText(R.id.label_sn, order.sn);
        setText(R.id.label_service_count, "" + order.serviceCount);
        setText(R.id.label_like_count, "" + order.praiseCount);
        setText(R.id.label_dislike_count, "" + order.treadCount);

        // The creation date is formatted with SDF_B and the price with money().
        setText(R.id.label_time, Constant.Time.SDF_B.format(order.createdDate));
        setText(R.id.label_price, money(order.price));
    }
}
