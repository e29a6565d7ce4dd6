/*
 * Wraps the member's order requests and defines the order, payment and comment shapes they carry.
 * Most requests pass their answer to a FetchDataListener through a ListenerHandler. The comment
 * call and the payment calls use their own HttpResultHandler, which turns one server code into a
 * dedicated callback. An order's status is server text compared against OrderState names, and
 * cancel, pay and comment on Order change only the local object. The unfinished order is stored in
 * XmlCache as fastjson text under a single key, written by saveUncompleted and blanked by
 * removeUncompleted.
 */
package com.meldarix.kuaixiu.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ListenerHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.http.request.Request;

import java.io.Serializable;
import java.util.List;

/**
 * Requests about the member's orders (detail, cancel, start, like, comment, share, payment) and the
 * order models. The unfinished order shown on screen is also kept in XmlCache as JSON.
 */
public class OrderListViewModel extends ViewModelBase {

    /**
     * XmlCache key of the unfinished order.
     */
    private static final String KEY_UNCOMPLETED = OrderListViewModel.class.getName() + ".UNCOMPLETED";

    /**
     * Order statuses as the server names them, with the text shown for each.
     */
    public enum OrderState {
        /**
         * The constant names must match the server's status text exactly, because the Order checks
         * compare name() with status. Renaming a constant breaks those checks; display is only the
         * label shown to the user.
         */
        WAITING_MASTER("待受理"), WAITING_REPAIR("待维修"), PROCESS("维修中"), PAID("已完成"), CANCELLED("已取消");

        public final String display;

        OrderState(String display) {
            this.display = display;
        }
    }

    /**
     * What a payment is for: the repair itself or the door fee of a cancelled repair. The name is
     * sent as the pay request's type.
     */
    public enum PayType {
        /**
         * The lower-case names are sent as they stand through type.name(), so their spelling is
         * what the server receives.
         */
        order, door
    }

    /**
     * An order as the server sends it. stage is kept by the app only: 0 when no screen stage was
     * set, otherwise 1 to 4 for the order screens one to four. needToPay and changePrice are the
     * amounts being edited on the pay screens.
     */
    public static class Order implements Serializable {
        public long id;
        public String sn;
        public String status;
        public String typeName;
        public String address;
        public String comeDate;
        public String remark;
        public List<String> pictures;
        public double price;
        public double doorFee;
        public int masterCount;
        public long createdDate;
        public String workerName;
        public String workerMobile;
        public String workerAvatar;
        public int serviceCount;
        public int praiseCount;
        public int treadCount;
        public int commentCount;
        public float star;
        public boolean hasCommand;
        /**
         * This is a boxed Boolean, so unlike the other flags it stays null when the JSON gives no
         * value for it.
         */
        public Boolean hasLike;

        public int stage;
        public double needToPay;
        public double changePrice;

        public Order() {
        }

        public boolean isWaitingMaster() {
            // The comparison runs on the constant's name, so a null or unknown status makes all
            // five checks return false.
            return OrderState.WAITING_MASTER.name().equals(status);
        }

        public boolean isWaitingRepair() {
            return OrderState.WAITING_REPAIR.name().equals(status);
        }

        public boolean isProcess() {
            return OrderState.PROCESS.name().equals(status);
        }

        public boolean isPaid() {
            return OrderState.PAID.name().equals(status);
        }

        public boolean isCancelled() {
            return OrderState.CANCELLED.name().equals(status);
        }

        /**
         * The master is at the door and the type has a door fee: cancelling means paying it.
         */
        public boolean needToPayDoorFee() {
            // For example, status PROCESS with a doorFee of 30 gives true. A doorFee of 0, or any
            // other status, gives false.
            return isProcess() && doorFee > 0;
        }

        public boolean hasWorker() {
            return !TextUtils.isEmpty(workerName);
        }

        /**
         * Only the local object changes here. The server learns of a cancellation through the
         * cancel request, not through this method.
         */
        public void cancel() {
            status = OrderState.CANCELLED.name();
        }

        public void pay() {
            status = OrderState.PAID.name();
        }

        public void comment() {
            // hasCommand is the flag that marks the order as already commented.
            hasCommand = true;
        }

        /**
         * KuaixiuActivityBase.orderDetail picks the screen from stage, so setting it overrides the
         * choice that would otherwise be made from the status.
         */
        public void setStageOne() {
            stage = 1;
        }

        public void setStageTwo() {
            stage = 2;
        }

        public void setStageThree() {
            stage = 3;
        }

        public void setStageFour() {
            stage = 4;
        }
    }

    /**
     * A payment being prepared: the price it started from, the price the user agreed, the amount
     * left after a coupon, and the Alipay order text and signature.
     */
    public static class PayItem implements Serializable {
        public double originPrice;
        public double changePrice;
        public double payPrice;
        public PayType payType;
        public String alipayKey;
        public String alipayValue;

        public PayItem() {
        }
    }

    /**
     * Answer of the pay request. openPay false means the order was settled without paying.
     */
    public static class AlipayOrder implements Serializable {
        public boolean openPay;
        public String key;
        public String value;
        public Res res;

        public AlipayOrder() {
        }
    }

    /**
     * WeChat pay parameters.
     */
    public static class Res implements Serializable {
        public String appid;
        public String partnerid;
        public String prepayid;
        public String packageValue;
        public String noncestr;
        public String timestamp;
        public String sign;

        public Res() {
        }
    }

    public static class WechatPay implements Serializable {
        public Res res;

        public WechatPay() {
        }
    }

    public static class ShareUrl implements Serializable {
        public String url;

        public ShareUrl() {
        }
    }

    /**
     * A comment as sent: every value is already text ("true"/"false" for the quick comments).
     */
    public static class CommentEntry implements Serializable {
        public String orderId;
        public String content;
        public String star;
        public String good;
        public String speed;
        public String professional;
        public String rational;

        public CommentEntry() {
        }
    }

    /**
     * Answer of a payment request; onPaidByWorker when the order was already paid (10021).
     */
    public interface PayInterface {
        void onPaidByWorker();

        void onSuccess(ApiResult result);

        void onFailure(String toast);
    }

    /**
     * Answer of a comment; onReComment when the order was already commented (10002).
     */
    public interface CommentResponse {
        void onReComment();

        void onSuccess(ApiResult result);

        void onFailure(String toast);
    }

    /**
     * The data is the member's unfinished order, or null.
     */
    public void checkUncompleted(final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/oauth/order/uncompleted")), new ListenerHandler(this, fetchDataListener));
    }

    public void orderDetail(String orderId, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/oauth/order/details"))
                .addUrlParam("orderId", orderId), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * Reason and message are sent only when they are not empty.
     */
    public void cancel(Order order, String message, String reason, final FetchDataListener fetchDataListener) {
        // The order id is taken from the object. Reason and message are optional extras.
        Request request = new Request(urlApi("member/oauth/order/cancel"))
                .addUrlParam("orderId", String.valueOf(order.id));
        if (!TextUtils.isEmpty(reason)) {
            request.addUrlParam("reason", reason);
        }
        if (!TextUtils.isEmpty(message)) {
            request.addUrlParam("message", message);
        }
        execute(request, new ListenerHandler(this, fetchDataListener));
    }

    public void cancel(Order order, final FetchDataListener fetchDataListener) {
        // This form sends neither a reason nor a message.
        cancel(order, null, null, fetchDataListener);
    }

    /**
     * The master has come: WAITING_REPAIR becomes PROCESS.
     */
    public void start(String orderId, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/oauth/order/start"))
                .addUrlParam("orderId", orderId), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * like is "true" or "false".
     */
    public void likeOrder(String orderId, String like, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/oauth/order/like"))
                .addUrlParam("orderId", orderId)
                .addUrlParam("like", like), new ListenerHandler(this, fetchDataListener));
    }

    public void comment(CommentEntry comment, final CommentResponse commentResponse) {
        // orderId, star and the four quick values are always added. Only content is skipped when
        // it is empty.
        Request request = new Request(urlApi("member/oauth/order/comment"))
                .addUrlParam("orderId", comment.orderId)
                .addUrlParam("star", comment.star);
        if (!TextUtils.isEmpty(comment.content)) {
            request.addUrlParam("content", comment.content);
        }
        request.addUrlParam("good", comment.good)
                .addUrlParam("speed", comment.speed)
                .addUrlParam("professional", comment.professional)
                .addUrlParam("rational", comment.rational);
        execute(request, new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                commentResponse.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                // Code 10002 goes to onReComment so the screen can handle a repeat comment apart
                // from other failures. Any other code becomes text through getFailureString.
                if (failureCode == 10002) {
                    commentResponse.onReComment();
                } else {
                    commentResponse.onFailure(getFailureString(failureCode));
                }
            }
        });
    }

    /**
     * The data is a ShareUrl whose url is a path; the caller puts the base before it.
     */
    public void shareUrl(final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/oauth/order/share")), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * Asks for the payment of payItem.changePrice (the repair or the door fee, by type). The data is
     * an AlipayOrder. An empty couponId sends no coupon.
     */
    public void getPayValue(PayType type, Order order, PayItem payItem, String couponId, final PayInterface payInterface) {
        // The price sent is payItem.changePrice, not payPrice or originPrice. The answer goes
        // through payHandler, so code 10021 reaches onPaidByWorker.
        execute(payRequest(type, order, payItem.changePrice, couponId), payHandler(payInterface));
    }

    /**
     * Asks for the payment of the repair at order.changePrice. The data is an AlipayOrder.
     */
    public void getPayValue(Order order, String couponId, final FetchDataListener fetchDataListener) {
        // This form uses a ListenerHandler, so failures reach the listener without the
        // onPaidByWorker split that payHandler makes.
        execute(payRequest(PayType.order, order, order.changePrice, couponId), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * Records a cash payment: door true pays the door fee (the order is then cancelled), false pays
     * the repair.
     */
    public void payByCash(String sn, double price, boolean door, final PayInterface payInterface) {
        // The price is sent as Java's double text, so 25.5 becomes "25.5" and 30 becomes "30.0".
        // door is sent as "true" or "false".
        execute(new Request(urlApi("member/oauth/order/cash"))
                .addUrlParam("sn", sn)
                .addUrlParam("price", String.valueOf(price))
                .addUrlParam("door", String.valueOf(door)), payHandler(payInterface));
    }

    /**
     * Keeps the order (with its stage) as the member's unfinished order.
     */
    public void saveUncompleted(Order order) {
        // fastjson writes the public fields, so the app-only stage, needToPay and changePrice are
        // stored together with the server data.
        XmlCache.getInstance().putString(KEY_UNCOMPLETED, JSON.toJSONString(order));
    }

    /**
     * Forgets the unfinished order; an empty string reads as none.
     */
    public void removeUncompleted() {
        // The key is overwritten with an empty string rather than removed.
        XmlCache.getInstance().putString(KEY_UNCOMPLETED, "");
    }

    /**
     * Shared by both getPayValue forms. For example, type order with id 42, a price of 80 and
     * coupon "7" gives orderId=42, type=order, price=80.0 and couponId=7.
     */
    private Request payRequest(PayType type, Order order, double price, String couponId) {
        Request request = new Request(urlApi("member/oauth/order/pay"))
                .addUrlParam("orderId", String.valueOf(order.id))
                .addUrlParam("type", type.name())
                .addUrlParam("price", String.valueOf(price));
        if (!TextUtils.isEmpty(couponId)) {
            request.addUrlParam("couponId", couponId);
        }
        return request;
    }

    /**
     * Shared by getPayValue and payByCash, so both map code 10021 to onPaidByWorker and turn every
     * other code into text.
     */
    private HttpResultHandler payHandler(final PayInterface payInterface) {
        return new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                payInterface.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                if (failureCode == 10021) {
                    payInterface.onPaidByWorker();
                } else {
                    payInterface.onFailure(getFailureString(failureCode));
                }
            }
        };
    }
}
