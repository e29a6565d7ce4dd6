/*
 * Shows the details of one order notification. onCreate reads the PushMessage passed as an extra,
 * keeps its date, hides the content behind a progress dialog and requests the order by the message
 * id. On success the answer is stored in order and setContent fills the labels from it; on failure
 * a toast is shown and the content stays hidden.
 */
package com.meldarix.kuaixiu.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.model.NotificationViewModel;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.meldarix.kuaixiu.push.PushMessage;

public class NotificationOrderActivity extends KuaixiuActivityBase {

	/**
	 * 其他属性
	 */
	private NotificationViewModel notificationViewModel;
	private long notificationDate;
	private NotificationViewModel.NotificationOrder order;

	/**
	 * 生命周期函数
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationViewModel = new NotificationViewModel();
		PushMessage message = (PushMessage) getIntent().getSerializableExtra(PushMessage.class.getName());
		// Kept because the message itself is not stored; the date is shown at the bottom once the
		// order has loaded.
		notificationDate = message.date;
		setContentView(R.layout.activity_notification_order);
		setTitleBar("订单信息");
		showTitleDivider();

		showProgressDialog();
		hideContent();
		// Uses message.id, not the messageId that the list sends for coupons.
		notificationViewModel.order("" + message.id, fetchDataListener);
	}

	/**
	 * 设置内容
	 */
	private void setContent() {
		showContent();

		String title = "";
		String content = "";
		// A throwaway Order is built only to reuse its status checks; if none of them matches,
		// title and content stay empty strings.
		OrderListViewModel.Order statusOrder = new OrderListViewModel.Order();
		statusOrder.status = order.status;
		if (statusOrder.isWaitingMaster()) {
			title = "订单预约通知";
			content = "您的订单已经预约成功，正在为您安排师傅";
		} else if (statusOrder.isWaitingRepair()) {
			title = "师傅指派通知";
			content = "已经为您安排师傅，请耐心等待师傅上门";
		} else if (statusOrder.isProcess()) {
			title = "师傅上门通知";
			content = "师傅已经上门";
		} else if (statusOrder.isPaid()) {
			title = "订单维修完成通知";
			content = "您的订单已经完成";
		} else if (statusOrder.isCancelled()) {
			title = "订单取消通知";
			content = "您的订单已经取消成功";
		}

		setText(R.id.label_title, title);
		setText(R.id.label_sn, "订单编号：" + order.sn);
		setText(R.id.label_time, "预约时间：" + Constant.Time.SDF_AA.format(order.date));
		setText(R.id.label_type, "维修项目：" + order.type);
		// The worker row is made visible only when a master name is present; otherwise it keeps
		// its layout visibility.
		if (!TextUtils.isEmpty(order.masterName)) {
			findViewById(R.id.label_worker).setVisibility(View.VISIBLE);
			setText(R.id.label_worker, "维修师傅：" + order.masterName);
		}
		setText(R.id.label_price, "维修金额：" + order.free + "元");
		findViewById(R.id.label_phone).setOnClickListener(onClickListener);
		// %1$s takes the status sentence and %2$s the hotline number, the same number a tap on
		// this label dials.
		String html = String.format("<b>您好%1$s，若有疑问，请致电<font color=#54a3fa>%2$s</b>", content,
				getString(R.string.about_phone));
		setText(R.id.label_phone, Html.fromHtml(html));
		setText(R.id.label_date, Constant.Time.SDF_AA.format(notificationDate));
	}

	/**
	 * 客服电话点击监听
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.label_phone == v.getId()) {
				dial(getString(R.string.about_phone), "确认拨打快修客服热线");
			}
		}
	};

	/**
	 * 服务请求返回监听
	 */
	private FetchDataListener fetchDataListener = new FetchDataListener() {

		/**
		 * 请求成功
		 * @param result
		 */
		@Override
		public void onSuccess(ApiResult result) {
			dismissProgressDialog();
			// order has to be set before setContent, which reads it.
			order = result.getModel(NotificationViewModel.NotificationOrder.class);
			setContent();
		}

		/**
		 * 请求失败
		 * @param errorMsg
		 */
		@Override
		public void onFailure(String errorMsg) {
			dismissProgressDialog();
			toast(errorMsg);
		}
	};
}
