/*
 * Drives the order-detail screen's cancel and pay flows through a chain of dialogs: the cancel
 * dialog, then a pay dialog when a door-inspection fee is owed, then a short-lived cancelled
 * notice. The pay dialog combines a payment-method list, a coupon list loaded earlier by
 * fetchCoupons, and an editable price; every change runs back through updatePayDialogContent,
 * updateCoupon and updateButton to recompute the amount due. Payment goes through
 * OrderListViewModel either as cash or as a server-prepared Alipay or WeChat request, and every
 * success path meets in onPaid. Shared fields such as payItem, payWay, useCoupon and inProcess
 * carry state between these steps, and subclasses react to cancellation through onCanceled.
 */
package com.meldarix.kuaixiu.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.alipay.AlipayResponseHandler;
import com.meldarix.base.alipay.AlipayUtils;
import com.meldarix.base.alipay.PayResponseListener;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.CouponViewModel;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.meldarix.kuaixiu.util.WechatPayUtil;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.common.utils.AppUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract base for order-detail screens; a subclass supplies order, may call fetchCoupons before
 * opening the pay dialog, and implements onCanceled.
 */
public abstract class OrderDetail extends KuaixiuActivityBase {

    /**
     * Split on single spaces in showCancelDialog, so each space-separated phrase becomes one
     * selectable reason row; a reason must not itself contain a space.
     */
    private static final String reasons = "突然有事，不想修了 一直不派师傅，不想修了 时间有变，改天下单 没有原因，就是不想修";
    /**
     * Intent extra key under which the order id is passed to this screen, read in onCreate.
     */
    public static final String KEY_ORDER_ID = OrderDetail.class.getName() + ".KEY_ORDER_ID";
    /**
     * One WeChat API handle per activity; it is registered in onCreate and again just before each
     * pay request in sendPayReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
    protected OrderListViewModel orderListViewModel;
    protected String orderId;
    protected OrderListViewModel.Order order;
    /**
     * True while a dialog of the cancel or pay flow is up or a cancellation is being finished; set
     * when a dialog is shown on an active screen and cleared on quit, failed cancel, non-door
     * payment or after onCanceled runs.
     */
    protected boolean inProcess;
    /**
     * Describes the payment being made: originPrice is the lower bound for the editable price,
     * changePrice is the price entered, payPrice is what remains after the coupon, and payType
     * tells door-fee from repair payment.
     */
    protected OrderListViewModel.PayItem payItem;
    private TextView reasonView, actionView, payDialogTitle, payNameView, payInfoView, couponInfoView, couponPriceView, clickPayAction, labelService;
    private PayWay payWay;
    private String cancelReason, cancelMessage;
    private ImageView arrowView, payArrow, couponArrow;
    private Dialog cancelledDialog, cancelDialog, payDialog;
    private ListView reasonListView, payListView, couponListView;
    /**
     * wechatStarted tracks whether wechatReceiver is currently registered, so stopWechat never
     * unregisters twice; inputPriceInvalid mirrors the last validation of the price field.
     */
    private boolean wechatStarted, inputPriceInvalid;
    /**
     * Colored hint showing the largest coupon, or null when no coupon has a positive fee; shown
     * next to non-cash pay methods.
     */
    private SpannableString payWayInfo;
    private View clickPay, clickCoupon, containerService;
    private EditText inputPrice;
    /**
     * Largest coupon fee seen; it only ever grows because nothing resets it between dialogs.
     */
    private double maxCoupon;
    private CouponViewModel couponViewModel;
    /**
     * Coupons for this order sorted by fee, highest first, so index 0 is the best coupon; stays
     * null until couponResponse succeeds.
     */
    private List<CouponViewModel.Coupon> couponList;
    private CouponAdapter couponAdapter;
    private ReasonAdapter reasonAdapter;
    /**
     * Coupon applied to the current payment, or null for none; cleared when the pay dialog closes
     * or cash is chosen.
     */
    private CouponViewModel.Coupon useCoupon;
    /**
     * Handles the server reply to a cancel request sent without a door fee.
     */
    private FetchDataListener cancelResponse = new FetchDataListener() {

        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            cancelDialog.dismiss();
            // Marks the order cancelled locally and stores it so the uncompleted-order record
            // reflects the new state before the notice is shown.
            order.cancel();
            orderListViewModel.saveUncompleted(order);
            showCancelledDialog();
        }

        @Override
        public void onFailure(String toast) {
            dismissProgressDialog();
            toast(toast);
            // Reset so the user can try cancelling again after a failed request.
            inProcess = false;
        }
    };
    /**
     * Receives the Alipay SDK result message and routes success to onPaid; failures only show the
     * message and leave the pay dialog open.
     */
    private PayResponseListener alipayResponse = new PayResponseListener() {
        @Override
        public void handleMessage(Message msg) {
            AlipayUtils.handleResponse(msg, new AlipayUtils.PayResultListener() {

                @Override
                public void onSuccess() {
                    toast("支付成功");
                    onPaid();
                }

                @Override
                public void onFailure(String toast) {
                    OrderDetail.this.toast(toast);
                }
            });
        }
    };
    /**
     * Handles the result of payByCash; success dismisses the pay dialog, and onPaidByWorker means
     * the order was already settled, which is treated as paid too.
     */
    private OrderListViewModel.PayInterface cashPaymentResponse = new OrderListViewModel.PayInterface() {
        @Override
        public void onPaidByWorker() {
            dismissProgressDialog();
            toast("您的订单已经支付");
            onPaid();
        }

        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            payDialog.dismiss();
            onPaid();
        }

        @Override
        public void onFailure(String toast) {
            dismissProgressDialog();
            toast(toast);
        }
    };
    /**
     * Listens for the WeChat pay result broadcast that startWechat registers it for.
     */
    private BroadcastReceiver wechatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.meldarix.kuaixiu.ACTION.WECHAT_PAY_RESPONSE")) {
                // A missing extra defaults to -3, which matches none of the branches below, so no
                // toast is shown for it.
                int errorCode = intent.getIntExtra("error_code", -3);
                // Unregister first so the receiver is removed for every result code, including
                // unhandled ones.
                stopWechat();
                if (errorCode == 0) {
                    toast("微信支付成功");
                    onPaid();
                } else if (errorCode == -1) {
                    toast("微信支付失败");
                } else if (errorCode == -2) {
                    toast("您已经取消支付");
                }
            }
        }
    };
    /**
     * Stores the picked reason, shows it in the label and collapses the reason list with its arrow
     * pointing down again.
     */
    private AdapterView.OnItemClickListener reasonClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cancelReason = reasonAdapter.getItem(position);
            reasonView.setText(cancelReason);
            reasonListView.setVisibility(View.GONE);
            arrowView.setImageResource(R.drawable.arrow_down);
        }
    };
    /**
     * Loads the coupons for this order; they are only read later when the pay dialog is built, so
     * fetchCoupons must finish before showPayDialog to offer coupons.
     */
    private FetchDataListener couponResponse = new FetchDataListener() {

        @Override
        public void onSuccess(ApiResult result) {
            couponList = result.getModels(CouponViewModel.Coupon.class);
            if (couponList != null && couponList.size() > 0) {
                Collections.sort(couponList, new Comparator<CouponViewModel.Coupon>() {

                    @Override
                    public int compare(CouponViewModel.Coupon lhs, CouponViewModel.Coupon rhs) {
                        // Arguments are swapped to sort descending by fee, e.g. fees 5, 20, 10
                        // become 20, 10, 5.
                        return Double.compare(rhs.fee, lhs.fee);
                    }
                });
            }
        }

        // A failed fetch is ignored; couponList keeps its earlier value and the dialog then shows
        // that no coupons exist.
        @Override
        public void onFailure(String toast) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if the starting intent did not carry KEY_ORDER_ID.
        orderId = getIntent().getStringExtra(KEY_ORDER_ID);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        orderListViewModel = new OrderListViewModel();
        couponViewModel = new CouponViewModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores a foreground flag keyed by the class name, true between onResume and onPause;
        // subclasses share the same key.
        XmlCache.getInstance().putBoolean(OrderDetail.class.getName(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XmlCache.getInstance().putBoolean(OrderDetail.class.getName(), false);
    }

    /**
     * Sends the cancel request with the chosen reason and optional message; cancelResponse
     * finishes the flow.
     */
    private void cancel() {
        showProgressDialog();
        orderListViewModel.cancel(order, cancelMessage, cancelReason, cancelResponse);
    }

    /**
     * Shows the cancelled notice for two seconds, then after a further 200 ms calls onCanceled; it
     * also marks the order cancelled and saves it, which matters when it is reached from a
     * door-fee payment.
     */
    protected void showCancelledDialog() {
        if (order != null) {
            order.cancel();
            orderListViewModel.saveUncompleted(order);
        }
        cancelledDialog = new Dialog(context, R.style.DialogBounce);
        View parent = getLayoutInflater().inflate(R.layout.dialog_cancelled, null);
        cancelledDialog.setContentView(parent);
        Window dialogWindow = cancelledDialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Dialog width is 90 percent of the display width, e.g. 1080 px gives 972 px; the same
        // sizing is used for all three dialogs.
        p.width = (int) (d.getWidth() * 0.9);
        dialogWindow.setAttributes(p);
        // The dialog is only shown on an active screen, but the delayed dismiss and onCanceled
        // still run either way.
        if (active) {
            inProcess = true;
            cancelledDialog.show();
        }
        // Timing: 2000 ms visible, then 200 ms more in postCanceled before onCanceled, so
        // onCanceled runs about 2.2 s after this call.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                cancelledDialog.dismiss();
                postCanceled();
            }
        }, 2000);
    }

    /**
     * Delays onCanceled by 200 ms after the dismiss and only then clears inProcess.
     */
    private void postCanceled() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onCanceled();
                inProcess = false;
            }
        }, 200);
    }

    /**
     * Builds the cancel dialog: reason picker, optional description and a submit button whose
     * label depends on whether a door fee must be paid first.
     */
    protected void showCancelDialog() {
        cancelDialog = new Dialog(context, R.style.DialogBounce);

        // Any dismissal, including the one in check before paying the door fee, clears the chosen
        // reason and message.
        cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelReason = null;
                cancelMessage = null;
            }
        });
        // Not cancelable, so it closes only through the quit button or the submit path.
        cancelDialog.setCancelable(false);
        View parent = getLayoutInflater().inflate(R.layout.dialog_cancel, null);
        reasonListView = (ListView) parent.findViewById(R.id.list_reason);
        // A new modifiable list is built each time the dialog opens, giving four reason rows for
        // the current string.
        reasonAdapter = new ReasonAdapter(new ArrayList<>(Arrays.asList(reasons.split(" "))));
        reasonListView.setAdapter(reasonAdapter);
        reasonView = (TextView) parent.findViewById(R.id.label_reason);
        reasonListView.setOnItemClickListener(reasonClickListener);
        arrowView = (ImageView) parent.findViewById(R.id.arrow);
        final EditText input = (EditText) parent.findViewById(R.id.input_description);
        actionView = (TextView) parent.findViewById(R.id.click_submit);
        // The fee is cast to int for the label, so 30.5 is shown as 30.
        if (order.needToPayDoorFee()) {
            actionView.setText("支付上门检测费" + (int) order.doorFee + "元，取消订单");
        } else {
            actionView.setText("确定取消订单");
        }
        cancelDialog.setContentView(parent);

        parent.findViewById(R.id.click_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inProcess = false;
                cancelDialog.dismiss();
            }
        });
        parent.findViewById(R.id.click_choose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The reason list has no sibling list to collapse, hence the nulls.
                showList(reasonListView, arrowView, null, null);
            }
        });
        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only non-empty input is kept, cut to the first 50 characters; empty input leaves
                // cancelMessage null.
                String text = input.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    cancelMessage = text;
                    if (text.length() > 50) {
                        cancelMessage = text.substring(0, 50);
                    }
                }
                check();
            }
        });
        Window dialogWindow = cancelDialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.9);
        dialogWindow.setAttributes(p);
        // inProcess is set only when the dialog is actually shown.
        if (active) {
            inProcess = true;
            cancelDialog.show();
        }
    }

    /**
     * Validates the cancel form: a reason is required; if a door fee is owed, the cancel turns
     * into a door-fee payment, otherwise the cancel request is sent directly.
     */
    private void check() {
        if (TextUtils.isEmpty(cancelReason)) {
            toast("选择取消原因");
        } else {
            if (order.needToPayDoorFee()) {
                // Disabling the button prevents a second submit while the dialog closes.
                actionView.setEnabled(false);
                // The dismiss listener clears cancelReason and cancelMessage here, so they are no
                // longer set once the pay dialog opens.
                cancelDialog.dismiss();
                // A fresh door-fee PayItem with both prices equal to the fee, so the editable
                // price starts at the fee and may only rise.
                payItem = new OrderListViewModel.PayItem();
                payItem.originPrice = order.doorFee;
                payItem.changePrice = order.doorFee;
                payItem.payType = OrderListViewModel.PayType.door;
                showPayDialog();
            } else {
                cancel();
            }
        }
    }

    /**
     * Common end of every successful payment: a door fee completes the cancellation, while a
     * repair payment moves the order to its fourth stage and shows the order detail.
     */
    private void onPaid() {
        if (payItem.payType == OrderListViewModel.PayType.door) {
            showCancelledDialog();
        } else {
            inProcess = false;
            order.setStageFour();
            orderDetail(order);
        }
    }

    /**
     * Builds the hint for the largest coupon with the amount highlighted; maxCoupon is cut to int,
     * so 20.9 shows as 20.
     */
    private void setPayWayInfo() {
        String prefix = "最高可使用";
        String body = "" + (int) maxCoupon;
        String suffix = "元优惠券";
        String text = prefix + body + suffix;
        payWayInfo = new SpannableString(text);
        // The span covers only the number, from the prefix length to prefix length plus number
        // length; with a five-character prefix and body "20" that is characters 5 to 7.
        payWayInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), prefix.length(), prefix.length() + body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Builds and shows the pay dialog for payItem, defaulting to Alipay with the best coupon
     * pre-applied, and wires the method list, coupon list, price field and pay button.
     */
    protected void showPayDialog() {
        payDialog = new Dialog(context, R.style.DialogBounce);
        // Closing the dialog forgets the chosen method and coupon, so the next dialog starts from
        // defaults.
        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                payWay = null;
                useCoupon = null;
            }
        });
        payDialog.setCancelable(false);
        View parent = getLayoutInflater().inflate(R.layout.dialog_pay, null);
        payDialogTitle = (TextView) parent.findViewById(R.id.label_title);
        if (payItem.payType == OrderListViewModel.PayType.door) {
            payDialogTitle.setText("支付上门检测费用");
        } else if (payItem.payType == OrderListViewModel.PayType.order) {
            payDialogTitle.setText("支付维修费用");
        }
        payDialog.setContentView(parent);
        clickPay = parent.findViewById(R.id.click_pay);
        clickCoupon = parent.findViewById(R.id.click_coupon);
        clickPayAction = (TextView) parent.findViewById(R.id.click_pay_action);
        payListView = (ListView) parent.findViewById(R.id.list_pay);
        couponListView = (ListView) parent.findViewById(R.id.list_coupon);
        payNameView = (TextView) parent.findViewById(R.id.label_pay_name);
        payInfoView = (TextView) parent.findViewById(R.id.label_pay_info);
        couponPriceView = (TextView) parent.findViewById(R.id.label_coupon_price);
        couponInfoView = (TextView) parent.findViewById(R.id.label_coupon_info);
        payArrow = (ImageView) parent.findViewById(R.id.arrow_pay);
        couponArrow = (ImageView) parent.findViewById(R.id.arrow_coupon);
        containerService = parent.findViewById(R.id.container_service);
        labelService = (TextView) parent.findViewById(R.id.label_service);
        inputPrice = (EditText) parent.findViewById(R.id.input_price);

        // The service-policy row only appears for repair payments; INVISIBLE keeps its space in
        // the layout for door fees.
        containerService.setVisibility(payItem.payType == OrderListViewModel.PayType.order ? View.VISIBLE : View.INVISIBLE);

        containerService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                url("维保政策", getUrl("customer/service/html"));
            }
        });

        parent.findViewById(R.id.click_quit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                payDialog.dismiss();
            }
        });
        // Finds the highest coupon fee to decide whether the coupon hint is shown.
        if (couponList != null && couponList.size() > 0) {
            for (CouponViewModel.Coupon coupon : couponList) {
                if (coupon.fee > maxCoupon) {
                    maxCoupon = coupon.fee;
                }
            }
        }
        if (maxCoupon > 0) {
            setPayWayInfo();
        } else {
            payWayInfo = null;
        }
        clickPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showList(payListView, payArrow, couponListView, couponArrow);
            }
        });
        // The adapter builds its rows from the PayWay enum, so the data argument is not needed.
        PayAdapter payAdapter = new PayAdapter(null);
        payListView.setAdapter(payAdapter);
        payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows follow PayWay.values() order, so the position maps straight to an enum
                // constant; choosing WeChat without the WeChat app installed only shows a toast
                // and keeps the list open.
                PayWay chosen = PayWay.values()[position];
                boolean installed = AppUtil.appInstalledOrNot("com.tencent.mm", context);
                if (chosen == PayWay.wechat && !installed) {
                    toast("请安装微客户端后再试");
                } else {
                    payListView.setVisibility(View.GONE);
                    payWay = PayWay.values()[position];
                    payArrow.setImageResource(R.drawable.arrow_down);
                    updatePayDialogContent();
                }
            }
        });
        // Alipay is the default method; updatePayDialogContent below uses it to fill the labels.
        payWay = PayWay.alipay;
        // The coupon row is only clickable and filled when at least one coupon exists; otherwise
        // updateCoupon marks it disabled.
        if (couponList != null && couponList.size() > 0) {
            for (CouponViewModel.Coupon coupon : couponList) {
                if (coupon.fee > maxCoupon) {
                    maxCoupon = coupon.fee;
                }
            }
            clickCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showList(couponListView, couponArrow, payListView, payArrow);
                }
            });
            couponAdapter = new CouponAdapter(couponList);
            couponListView.setAdapter(couponAdapter);
            couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    couponListView.setVisibility(View.GONE);
                    // The extra last row returns null, which means no coupon is used.
                    useCoupon = couponAdapter.getItem(position);
                    couponArrow.setImageResource(R.drawable.arrow_down);
                    updateCoupon();
                    updateButton();
                }
            });
        }
        clickPayAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pay();
            }
        });
        // While the order is waiting for repair the method row cannot be opened, so the default
        // Alipay stays chosen.
        if (order.isWaitingRepair()) {
            clickPay.setEnabled(false);
        }
        // String concatenation of a double gives text such as "50.0" for 50.
        inputPrice.setText("" + payItem.changePrice);
        inputPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each edit revalidates the whole field; only a valid value is copied into
            // changePrice, so an invalid entry leaves the last valid price in payItem.
            @Override
            public void afterTextChanged(Editable s) {
                String priceText = inputPrice.getText().toString();
                inputPriceInvalid = !valid(priceText);
                if (inputPriceInvalid) {
                    updateService(false);
                } else {
                    payItem.changePrice=Double.parseDouble(priceText);
                    updateService(true);
                }
                updateButton();
            }
        });
        // Service text and button are initialised here because the text watcher only fires on
        // later edits.
        updateService(true);
        updatePayDialogContent();
        Window dialogWindow = payDialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.9);
        dialogWindow.setAttributes(p);
        // Shown, and inProcess set, only while the screen is active.
        if (active) {
            inProcess = true;
            payDialog.show();
        }
    }

    /**
     * Shows the warranty text: 90 base days plus one day per full 10 of the entered price, or no
     * extra days while the price is invalid.
     */
    private void updateService(boolean valid) {
        int baseServiceDay = 90;
        int addServiceDay = 0;
        if (valid) {
            // Truncating cast, e.g. a price of 85 gives 8 extra days and 9.99 gives 0.
            addServiceDay = (int) (payItem.changePrice / 10);
        }
        String service = getString(R.string.service, baseServiceDay, addServiceDay);
        labelService.setText(Html.fromHtml(service));
    }

    /**
     * Amount left to pay after the coupon, never below zero, e.g. price 120 with a 150 coupon
     * gives 0 and with a 20 coupon gives 100.
     */
    private double checkOut() {
        double price;

        if (useCoupon != null) {
            price = payItem.changePrice - useCoupon.fee;
            if (price < 0)
                price = 0;
        } else {
            price = payItem.changePrice;
        }
        return price;
    }

    /**
     * Disables the pay button while the price is invalid; otherwise recomputes payPrice and shows
     * it with a label depending on cash or online payment.
     */
    private void updateButton() {
        if (inputPriceInvalid) {
            clickPayAction.setText("请输入不小于原金额的数字");
            clickPayAction.setEnabled(false);
        } else {
            clickPayAction.setEnabled(true);
            payItem.payPrice = checkOut();
            String payText;
            if (payWay == PayWay.cash) {
                payText = String.format("需现金支付%s元", money(payItem.payPrice));
            } else {
                payText = String.format("还需支付%s元", money(payItem.payPrice));
            }
            clickPayAction.setText(payText);
        }
    }

    /**
     * A price is valid only if it parses as a number at least originPrice, e.g. with originPrice
     * 100, "99.5" and "" fail and "120" passes.
     */
    private boolean valid(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        try {
            return Double.parseDouble(s) >= payItem.originPrice;
        } catch (NumberFormatException e) {
            // partial input such as "." is not a number yet
            return false;
        }
    }

    /**
     * Cash goes straight to payByCash with the entered price and a flag for door fees; other
     * methods first ask the server for payment data.
     */
    private void pay() {
        if (payWay == PayWay.cash) {
            showProgressDialog();
            orderListViewModel.payByCash(order.sn, payItem.changePrice, payItem.payType == OrderListViewModel.PayType.door, cashPaymentResponse);
        } else {
            showProgressDialog();
            getPayInfo(payItem.payType);
        }
    }

    /**
     * Registers a receiver of the order broadcasts. Only this app's PushReceiver sends them, so
     * other apps can't reach it.
     */
    protected void registerOrderReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // The three-argument form with RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU); older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Registers wechatReceiver for the pay result just before the WeChat request is sent, so the
     * reply broadcast is not missed.
     */
    private void startWechat() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meldarix.kuaixiu.ACTION.WECHAT_PAY_RESPONSE");
        registerReceiver(wechatReceiver, filter);
        wechatStarted = true;
    }

    /**
     * Unregisters only when registered, so calling it twice is harmless.
     */
    private void stopWechat() {
        if (wechatStarted) {
            unregisterReceiver(wechatReceiver);
            wechatStarted = false;
        }
    }

    /**
     * Asks the server to prepare payment for the chosen type, coupon and price, then launches
     * Alipay or WeChat with the returned data.
     */
    private void getPayInfo(OrderListViewModel.PayType type) {
        // Stays empty unless a coupon is chosen, in which case its id is sent as text.
        String couponId = "";
        if (useCoupon != null) {
            couponId = String.valueOf(useCoupon.id);
        }
        orderListViewModel.getPayValue(type, order, payItem, couponId, new OrderListViewModel.PayInterface() {

            @Override
            public void onPaidByWorker() {
                dismissProgressDialog();
                toast("您的订单已经支付");
                onPaid();
            }

            @Override
            public void onSuccess(ApiResult result) {
                dismissProgressDialog();
                OrderListViewModel.AlipayOrder value = result.getModel(OrderListViewModel.AlipayOrder.class);
                // When openPay is false the server needs no external payment, so the order is
                // treated as paid at once.
                if (!value.openPay) {
                    toast("支付成功");
                    onPaid();
                } else {
                    if (payWay == PayWay.alipay) {
                        // A separate PayItem carries only the Alipay key and value, leaving the
                        // shared payItem unchanged.
                        OrderListViewModel.PayItem p = new OrderListViewModel.PayItem();
                        p.alipayKey = value.key;
                        p.alipayValue = value.value;
                        AlipayUtils.payByAlipay(p, context, new AlipayResponseHandler(alipayResponse));
                    } else if (payWay == PayWay.wechat) {
                        // Receiver registration must come before sendPayReq.
                        startWechat();
                        PayReq req = WechatPayUtil.genPayReq(value.res);
                        sendPayReq(req);
                    }
                }
            }

            @Override
            public void onFailure(String toast) {
                dismissProgressDialog();
                toast(toast);
                clickPayAction.setEnabled(true);
            }
        });
    }

    /**
     * Registers the app id again before every request, then hands the request to the WeChat
     * client.
     */
    private void sendPayReq(PayReq req) {
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        msgApi.sendReq(req);
    }

    /**
     * Toggles one dropdown list and its arrow; opening it also closes the other list if it is
     * open, so at most one is expanded.
     */
    private void showList(ListView shown, ImageView shownArrow, ListView another, ImageView anotherArrow) {
        if (shown.getVisibility() == View.VISIBLE) {
            shown.setVisibility(View.GONE);
            shownArrow.setImageResource(R.drawable.arrow_down);
        } else {
            shown.setVisibility(View.VISIBLE);
            shownArrow.setImageResource(R.drawable.arrow_up);
            if (another != null && another.getVisibility() == View.VISIBLE) {
                another.setVisibility(View.GONE);
                anotherArrow.setImageResource(R.drawable.arrow_down);
            }
        }
    }

    /**
     * Refreshes method label, hint and coupon choice after payWay changes; cash drops any coupon,
     * while online methods reselect the first, i.e. largest, coupon even if the user picked
     * another before.
     */
    private void updatePayDialogContent() {
        payNameView.setText(payWay.name);
        if (payWay == PayWay.cash) {
            payInfoView.setVisibility(View.VISIBLE);
            payInfoView.setText(payWay.info);
            useCoupon = null;
        } else {
            if (couponList != null && couponList.size() > 0) {
                useCoupon = couponList.get(0);
            }
            if (payWayInfo != null) {
                payInfoView.setVisibility(View.VISIBLE);
                payInfoView.setText(payWayInfo);
            } else {
                payInfoView.setVisibility(View.GONE);
            }
        }
        // Coupon view first, then the button, because the button price depends on useCoupon.
        updateCoupon();
        updateButton();
    }

    /**
     * Syncs the coupon row with payWay and useCoupon: disabled for cash or when no coupons exist,
     * otherwise it shows the chosen fee as int or a no-coupon text.
     */
    private void updateCoupon() {
        if (payWay == PayWay.cash) {
            couponPriceView.setVisibility(View.GONE);
            couponInfoView.setText("优惠券不可用");
            clickCoupon.setEnabled(false);
        } else {
            if (couponList != null && couponList.size() > 0) {
                clickCoupon.setEnabled(true);
                if (useCoupon != null) {
                    couponPriceView.setVisibility(View.VISIBLE);
                    couponPriceView.setText("" + (int) useCoupon.fee);
                    couponInfoView.setText("元现金优惠券");
                } else {
                    couponPriceView.setVisibility(View.GONE);
                    couponInfoView.setText("不使用优惠券");
                }
            } else {
                couponPriceView.setVisibility(View.GONE);
                couponInfoView.setText("没有优惠券");
                clickCoupon.setEnabled(false);
            }
        }
    }

    /**
     * Starts loading coupons for the order into couponList through couponResponse.
     */
    protected void fetchCoupons(String orderId) {
        couponViewModel.fetchCouponByOrder(orderId, couponResponse);
    }

    /**
     * Clears the uncompleted-order record, then after 200 ms leaves the screen.
     */
    protected void orderHandled() {
        orderListViewModel.removeUncompleted();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the ALIVE flag is not set, the main activity is started while this one
                // finishes; otherwise only this screen closes.
                boolean mainStarted = XmlCache.getInstance().getBoolean(KuaixiuActivity.ALIVE, false);
                if (!mainStarted) {
                    go.name(KuaixiuActivity.class).goAndFinishCurrent();
                } else {
                    OrderDetail.this.finish();
                }
            }
        }, 200);
    }

    /**
     * Called about 2.2 s after a cancellation succeeds, once the cancelled notice has been
     * dismissed.
     */
    protected abstract void onCanceled();

    /**
     * Lists the coupons plus one extra final row meaning no coupon.
     */
    private class CouponAdapter extends BaseAdapter {

        private List<CouponViewModel.Coupon> data;

        public CouponAdapter(List<CouponViewModel.Coupon> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // One row more than coupons, e.g. 3 coupons give 4 rows with position 3 as the
            // no-coupon row.
            return data.size() + 1;
        }

        @Override
        public CouponViewModel.Coupon getItem(int position) {
            // Returns null for the extra last row; callers treat null as no coupon.
            return position == data.size() ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_coupon_dialog, null);
            }
            TextView priceView = (TextView) convertView.findViewById(R.id.label_coupon_price);
            TextView infoView = (TextView) convertView.findViewById(R.id.label_coupon_info);
            CouponViewModel.Coupon coupon = getItem(position);
            if (coupon == null) {
                priceView.setVisibility(View.GONE);
                infoView.setText("不使用优惠券");
            } else {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText("" + intMoney(coupon.fee));
                infoView.setText("元现金优惠券");
            }
            return convertView;
        }
    }

    /**
     * Rows come from the PayWay constants in declaration order, matching the index used by the
     * click listener.
     */
    private class PayAdapter extends BaseAdapter {

        private List<String> data;

        public PayAdapter(List<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // Row count comes from the enum, not from the data list.
            return PayWay.values().length;
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_pay, null);
            }
            // Cash rows show their fixed info text; online rows show the coupon hint, or none when
            // payWayInfo is null.
            PayWay payWay = PayWay.values()[position];
            TextView label = (TextView) convertView.findViewById(R.id.label_info);
            TextView nameLabel = (TextView) convertView.findViewById(R.id.label_name);
            nameLabel.setText(payWay.name);
            if (payWay == PayWay.cash) {
                label.setVisibility(View.VISIBLE);
                label.setText(payWay.info);
            } else {
                if (payWayInfo != null) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(payWayInfo);
                } else {
                    label.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Shows the cancel reasons, one string per row.
     */
    private class ReasonAdapter extends BaseAdapter {

        private List<String> data;

        public ReasonAdapter(List<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_reason, null);
            }
            // The row layout root is cast straight to TextView, so item_reason must be a single
            // TextView.
            TextView text = (TextView) convertView;
            text.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Payment methods with a display name and short info text; declaration order sets the row
     * order in the method list.
     */
    enum PayWay {
        alipay("支付宝支付", "可使用优惠券"), wechat("微信支付", "可使用优惠券"), cash("现金支付", "无优惠");
        public String name;
        public String info;

        PayWay(String name, String info) {
            this.name = name;
            this.info = info;
        }
    }
}
