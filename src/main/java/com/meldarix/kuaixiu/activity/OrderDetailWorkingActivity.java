/*
 * Shows a repair order that is in progress and lets the customer settle it. onCreate starts the
 * coupon and order-detail requests. Once the order arrives, updateContent fills the screen. The
 * price field and the coupon spinner then both write into the shared order's changePrice and
 * needToPay through checkOut, and updateButton shows the amount due. Tapping the action button
 * runs pay, which either finishes directly or hands off to Alipay. Both routes end on the success
 * screen. The right action cancels the order after a confirmation, and the like and dislike
 * buttons record a rating through likeOrder.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.activity.ActivityBase;
import com.meldarix.base.alipay.AlipayResponseHandler;
import com.meldarix.base.alipay.AlipayUtils;
import com.meldarix.base.alipay.PayResponseListener;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.CouponViewModel;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.meldarix.kuaixiu.util.OrderListUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailWorkingActivity extends KuaixiuActivityBase {

    private OrderListViewModel orderListViewModel;
    private CouponViewModel couponViewModel;
    /**
     * Null until orderDetailResponse succeeds; changePrice holds the final price the user entered
     * and needToPay holds that price minus any coupon.
     */
    private OrderListViewModel.Order order;
    private CashAdapter cashAdapter;
    private TextView actionView;
    private View actionContainer;
    private EditText inputPrice;
    private Spinner spinner;
    private View likeView;
    private View dislikeView;
    /**
     * Null while the placeholder row at spinner position 0 is selected.
     */
    private CouponViewModel.Coupon coupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderListViewModel = new OrderListViewModel();
        couponViewModel = new CouponViewModel();
        setContentView(R.layout.activity_order_detail_working);
        setTitleBar("维修中", "取消");
        // Kept hidden until an order is loaded; updateContent turns it back on.
        showRightAction(false);

        actionContainer = findViewById(R.id.container_action);

        actionView = (TextView) findViewById(R.id.click_action);

        // Hidden for the same reason; updateContent makes it visible.
        actionContainer.setVisibility(View.GONE);

        actionView.setOnClickListener(onClickListener);

        inputPrice = (EditText) findViewById(R.id.input_price);

        inputPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the field rather than the Editable argument; both hold the same text at
                // this point.
                String s = inputPrice.getText().toString();

                // Empty text, non-numeric text or a value below the original price disables the
                // button and puts the hint in its label; with price 100, typing 80 disables it,
                // while typing 120 sets changePrice to 120 and recomputes needToPay.
                if(!valid(s)){
                    actionView.setText("请输入不小于原订单金额的数字");
                    actionView.setEnabled(false);
                }else{
                    actionView.setEnabled(true);

                    order.changePrice = Double.parseDouble(s);
                    order.needToPay = checkOut();
                    updateButton();
                }
            }
        });

        spinner = (Spinner) findViewById(R.id.spinner);
        cashAdapter = new CashAdapter(context);
        spinner.setAdapter(cashAdapter);
        // Starts with just the placeholder row, since getCount adds one to the empty list.
        cashAdapter.setData(new ArrayList<CouponViewModel.Coupon>());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder; getItem(0) would read index -1, so only higher
                // positions look up a coupon.
                if (i > 0) {
                    coupon = cashAdapter.getItem(i);
                } else {
                    coupon = null;
                }

                // The spinner can report a selection before the order detail has arrived, so the
                // recalculation waits until order exists.
                if (order != null) {
                    order.needToPay = checkOut();
                    updateButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Both requests run at once and each listener dismisses the dialog, so the first response
        // to return closes it.
        showProgressDialog();
        // The order id travels in the extras under the String class name as key.
        String orderId = getIntent().getStringExtra(String.class.getName());
        couponViewModel.fetchCouponByOrder(orderId, couponResponse);
        orderListViewModel.orderDetail(orderId, orderDetailResponse);
    }

    /**
     * Only meaningful once order is loaded, because the bound is order.price.
     */
    private boolean valid(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        try {
            return Double.parseDouble(s) >= order.price;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the started activity returns OK for request 8969, the screen is re-rendered from
        // the current order.
        if (resultCode == RESULT_OK && requestCode == 8969) {
            updateContent();
        }
    }

    /**
     * Example: changePrice 120 with a 30 coupon gives 90; with a 150 coupon the result is negative
     * and is clamped to 0.
     */
    private double checkOut() {
        double price;
        if (coupon != null) {
            price = order.changePrice - coupon.fee;
            if (price < 0) {
                price = 0;
            }
        } else {
            price = order.changePrice;
        }

        return price;
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();

        // Cancellation only happens after the user confirms the dialog.
        notice(new ActivityBase.CallBack() {
            @Override
            public void call() {
                orderListViewModel.cancel(order, cancelResponse);
            }
        }, "确定取消订单？");
    }

    private FetchDataListener couponResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            List<CouponViewModel.Coupon> data = apiResult.getModels(CouponViewModel.Coupon.class);

            // A null or empty list leaves the adapter's current rows unchanged.
            if (data != null && data.size() > 0) {
                cashAdapter.setData(data);
            }
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    /**
     * Caches the row's label so recycled views skip findViewById.
     */
    class ViewHolder {
        TextView label;
    }

    class CashAdapter extends BaseAdapter {

        private Context context;
        private List<CouponViewModel.Coupon> data;

        public CashAdapter(Context context) {
            this.context = context;
            data = new ArrayList<>();
        }

        /**
         * Copies the entries into the adapter's own list and redraws the spinner.
         */
        public void setData(List<CouponViewModel.Coupon> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for the placeholder at position 0.
            return data.size() + 1;
        }

        @Override
        public CouponViewModel.Coupon getItem(int i) {
            // Shifts by one past the placeholder: with three coupons, position 2 returns data[1].
            return data.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listitem_cash, null);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.cash_money);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (i == 0) {
                viewHolder.label.setText("请选择优惠券");
            } else {
                viewHolder.label.setText(money(data.get(i - 1).fee));
            }

            return view;
        }
    }

    private FetchDataListener orderDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();

            // Both amounts start at the original price, so before any edit the button asks for the
            // full price.
            order = apiResult.getModel(OrderListViewModel.Order.class);
            order.needToPay = order.price;
            order.changePrice = order.price;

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
        public void onSuccess(ApiResult apiResult) {
            toast("取消订单成功");
            dismissProgressDialog();

            // Marks the local order canceled; 200 ms later the order list is flagged for refresh
            // and the canceled screen opens with the order id, closing this one.
            order.cancel();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OrderListUtil.refresh(true);
                    go.name(OrderDetailCanceledActivity.class)
                            .param(String.class.getName(), String.valueOf(order.id))
                            .goAndFinishCurrent();
                }
            }, 200);
        }

        @Override
        public void onFailure(String description) {
            toast(description);
            dismissProgressDialog();
        }
    };

    private void updateButton() {
        // For example, needToPay 90 is passed through money and inserted into the "still to pay"
        // label.
        String payText = String.format("还需支付%s，确定支付", money(order.needToPay));
        actionView.setText(payText);
    }

    private void updateContent() {
        showRightAction(true);

        actionContainer.setVisibility(View.VISIBLE);

        loadAvatar(R.id.avatar, order.workerAvatar);
        setText(R.id.label_worker_name, order.workerName);

        updateButton();

        String workerInfo = String.format("接单数:%1$d\t\t好评数:%2$d", order.serviceCount, order.commentCount);
        setText(R.id.label_worker_info, workerInfo);

        likeView = findViewById(R.id.click_like);
        dislikeView = findViewById(R.id.click_dislike);

        likeView.setOnClickListener(onClickListener);
        dislikeView.setOnClickListener(onClickListener);

        // Setting this text fires afterTextChanged, which resets changePrice to order.price and
        // recomputes needToPay with the currently selected coupon.
        inputPrice.setText("" + order.price);

        updateLikeStatus();
    }

    private void updateLikeStatus() {
        // hasLike is tri-state: null means unrated, so neither button is selected and both stay
        // enabled, while a value selects one button and disables it.
        boolean like = order.hasLike != null && order.hasLike;
        boolean dislike = order.hasLike != null && !order.hasLike;
        likeView.setSelected(like);
        likeView.setEnabled(!like);
        dislikeView.setSelected(dislike);
        dislikeView.setEnabled(!dislike);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_action == view.getId()) {
                showProgressDialog();
                // Disabled to block a second payment request; both failure paths re-enable it by
                // looking up the same id.
                view.setEnabled(false);
                pay();
            } else if (R.id.click_like == view.getId()) {
                toLike = true;
                showProgressDialog();
                orderListViewModel.likeOrder(String.valueOf(order.id), String.valueOf(true), likeResponse);
            } else if (R.id.click_dislike == view.getId()) {
                toLike = false;
                showProgressDialog();
                orderListViewModel.likeOrder(String.valueOf(order.id), String.valueOf(false), likeResponse);
            }
        }
    };

    /**
     * Records which rating was sent, so likeResponse can store it on success; a second tap before
     * the reply replaces it.
     */
    boolean toLike;

    private FetchDataListener likeResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            order.hasLike = toLike;

            if (order.hasLike) {
                toast("点赞成功\u301c");
            } else {
                toast("点踩成功\u301c");
            }

            updateLikeStatus();
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    private void pay() {
        // The coupon id is sent as an empty string when no coupon is selected.
        String couponId = "";
        if (coupon != null) {
            couponId = String.valueOf(coupon.id);
        }

        orderListViewModel.getPayValue(order, couponId, new FetchDataListener() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                dismissProgressDialog();

                OrderListViewModel.AlipayOrder alipayOrder = apiResult.getModel(OrderListViewModel.AlipayOrder.class);
                // When openPay is false the order is marked paid at once and the success screen
                // opens without Alipay.
                if (!alipayOrder.openPay) {
                    toast("支付成功");

                    order.pay();

                    go.name(PaySuccessActivity.class)
                            .param(OrderListViewModel.Order.class.getName(), order)
                            .goAndFinishCurrent();
                } else {
                    // The Alipay result comes back through AlipayResponseHandler to
                    // payResponseListener below.
                    AlipayUtils.payByAlipay(alipayOrder.key, alipayOrder.value, context, new AlipayResponseHandler(payResponseListener));
                }
            }

            @Override
            public void onFailure(String description) {
                dismissProgressDialog();
                toast(description);
                findViewById(R.id.click_action).setEnabled(true);
            }
        });
    }

    private PayResponseListener payResponseListener = new PayResponseListener() {

        @Override
        public void handleMessage(Message message) {
            AlipayUtils.handleResponse(message, new AlipayUtils.PayResultListener() {
                @Override
                public void onSuccess() {
                    toast("支付成功");

                    order.pay();

                    // Waits 200 ms after the toast before opening the success screen and finishing
                    // this one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            go.name(PaySuccessActivity.class)
                                    .param(OrderListViewModel.Order.class.getName(), order)
                                    .goAndFinishCurrent();
                        }
                    }, 200);
                }

                @Override
                public void onFailure(String toast) {
                    toast(toast);
                    findViewById(R.id.click_action).setEnabled(true);
                }
            });
        }
    };
}
