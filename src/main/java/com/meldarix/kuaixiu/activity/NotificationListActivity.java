/*
 * Shows the user's push notifications as a paged, pull-to-refresh list and opens the matching
 * screen when a row is tapped. On creation it dismisses the status-bar notification, wires up the
 * list view and then triggers a pull-down refresh. Both refresh directions go through
 * onRefreshListener, which sets the shared page counter and asks NotificationViewModel for that
 * page; every answer lands in response. response clears the adapter for page 0 and appends for
 * later pages, switching between the list and the empty view. Tapping a coupon fetches its link
 * through couponResponse, and tapping an order opens NotificationOrderActivity with that message.
 */
package com.meldarix.kuaixiu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.model.NotificationViewModel;
import com.meldarix.kuaixiu.push.PushMessage;
import com.litesuits.android.widget.pullrefresh.PullToRefreshBase;
import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.litesuits.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationListActivity extends KuaixiuActivityBase {

    /**
     * 其他属性
     */
    private NotificationViewModel notificationViewModel;

    /**
     * 列表刷新时使用的属性
     */
    private PullToRefreshListView mPullListView;
    private ListView listView;
    private View emptyContainer;
    private MyAdapter adapter;
    /**
     * Zero-based page index shared by the refresh listener and response; response reads it when an
     * answer arrives to decide between replacing and appending.
     */
    private int page;

    /**
     * 生命周期函数
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationViewModel = new NotificationViewModel();
        setContentView(R.layout.activity_notification);
        setTitleBar("通知中心");
        showTitleDivider();

        cancelNotification();
        findViews();
        setContent();
    }

    /**
     * 取消通知栏显示
     */
    private void cancelNotification() {
        // Uses the context field of the base class; the id passed to cancel has to match the one
        // the notification was posted under, or nothing is dismissed.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.id.notification_jpush);
    }

    /**
     * 查找View
     */
    private void findViews() {
        mPullListView = (PullToRefreshListView) findViewById(R.id.list_notification);
        // Pull-down refresh and scroll-load are on and the pull-up gesture is off, so later pages
        // are requested by scrolling to the bottom, which reaches onPullUpToRefresh.
        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        mPullListView.setOnRefreshListener(onRefreshListener);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.ui_divider_bg)));
        listView.setDividerHeight(DensityUtil.dip2px(context, 1));
        listView.setOnItemClickListener(onItemClickListener);
        listView.setVerticalScrollBarEnabled(false);
        emptyContainer = findViewById(R.id.container_empty);
    }

    /**
     * 设置内容
     */
    private void setContent() {
        adapter = new MyAdapter();
        mPullListView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        // Starts the first load through the pull-down listener, which resets the page; its answer clears
        // the adapter. So the adapter must exist before this call.
        mPullListView.doPullRefreshing(true, 100);
        // Clears the shared unread state as soon as the list is opened, whether or not the load
        // then succeeds.
        PushMessage.setUnread(false);
    }

    /**
     * 优惠信息请求回调
     */
    private FetchDataListener couponResponse = new FetchDataListener() {

        /**
         * 请求成功
         * @param result
         */
        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            NotificationViewModel.Coupon coupon = result.getModel(NotificationViewModel.Coupon.class);
            // Opens the coupon's url in a page titled 优惠券.
            url("优惠券", coupon.url);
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

    /**
     * item点击
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PushMessage message = adapter.getItem(position);
            // Only coupon and order messages react to a tap; any other type does nothing.
            if (message.isCoupon()) {
                showProgressDialog();
                // The message id is sent as a string, and the progress dialog stays up until
                // couponResponse dismisses it on either outcome.
                notificationViewModel.coupon("" + message.messageId, couponResponse);
            } else if (message.isOrder()) {
                // Clears the unread mark on the in-memory message and redraws, so the dot is gone
                // when the user comes back.
                message.hasNew = false;
                adapter.notifyDataSetChanged();
                // The message travels as an extra keyed by the PushMessage class name, which
                // NotificationOrderActivity reads back.
                go.name(NotificationOrderActivity.class)
                        .param(PushMessage.class.getName(), message)
                        .go();
            }
        }
    };

    /**
     * 刷新监听器
     */
    private PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Reset to the first page. Old rows are dropped only when its answer arrives, so a
            // refresh replaces the list rather than appending to it, and a failed one keeps it.
            page = 0;
            notificationViewModel.list(page, response);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Advances before the request so that response sees a page above 0 and appends.
            page++;
            notificationViewModel.list(page, response);
        }
    };

    /**
     * 请求回调
     */
    private FetchDataListener response = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult result) {
            List<PushMessage> datas = result.getModels(PushMessage.class);
            // Both completion calls are made because the handler cannot tell which direction
            // started the request.
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
            // Twenty rows counts as a full page: a page of 20 leaves scroll-loading on, while 7
            // rows, an empty list or null turn it off. When the last page holds exactly 20, the
            // next request returns none and nothing is appended.
            boolean hasMoreData = datas != null && datas.size() == 20;
            mPullListView.setHasMoreData(hasMoreData);

            if (page == 0) {
                adapter.clear();
                if (datas != null && datas.size() > 0) {
                    mPullListView.setVisibility(View.VISIBLE);
                    emptyContainer.setVisibility(View.GONE);

                    // The adapter is attached only here, after a non-empty first page, so the list
                    // has no adapter before that.
                    listView.setAdapter(adapter);
                    adapter.addData(datas);
                } else {
                    // An empty or null first page hides the list and shows the empty container
                    // instead.
                    mPullListView.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // Later pages only append; an empty later page leaves the rows and the visibility
                // unchanged.
                if (datas != null && datas.size() > 0) {
                    adapter.addData(datas);
                }
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
            // The failed page is asked for again by the next scroll-load.
            if (page > 0) {
                page--;
            }
        }
    };

    /**
     * 准备数据
     */
    private List<PushMessage> prepareData() {
        List<PushMessage> datas = new ArrayList<>();

        PushMessage coupon = new PushMessage();
        coupon.date = System.currentTimeMillis();
        coupon.type = "coupon";
        coupon.title = "优惠信息";
        coupon.content = "免费下载陌邻快修app，领取快修20元现金优惠券";
        coupon.hasNew = true;
        datas.add(coupon);

        PushMessage order = new PushMessage();
        order.date = System.currentTimeMillis();
        order.type = "order";
        order.title = "订单信息";
        order.content = "您好，您于2015－07－27提交的维修订单已完成支付";
        datas.add(order);

        return datas;
    }

    /**
     * appBar右边区域点击事件
     */
    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
    }

    /**
     * 列表适配器
     */
    class MyAdapter extends BaseAdapter {
        /**
         * Rows in display order; addData appends and clear empties the list, and each notifies the
         * list view so it redraws.
         */
        private List<PushMessage> data = new ArrayList<>();

        public MyAdapter() {
            super();
        }

        /**
         * 添加数据
         */
        public void addData(List<PushMessage> datas) {
            this.data.addAll(datas);
            this.notifyDataSetChanged();
        }

        /**
         * 清空数据
         */
        public void clear() {
            this.data.clear();
            this.notifyDataSetChanged();
        }

        /**
         * ListView 相关操作
         */
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public PushMessage getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is only the position, so ids do not follow a message across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated and its child views are looked up once, then cached in the
            // tag. Recycled rows reuse that holder, so the fields below are set again on every
            // call to replace the previous row's values.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_notification, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.label_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.label_content);
                holder.timeView = (TextView) convertView.findViewById(R.id.label_time);
                holder.iconContainer = convertView.findViewById(R.id.icon_container);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.unreadView = convertView.findViewById(R.id.unread);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PushMessage item = getItem(position);
            if (item.isCoupon()) {
                holder.iconContainer.setBackgroundColor(Color.parseColor("#d48923"));
                holder.iconView.setImageResource(R.drawable.notification_coupon);
            } else if (item.isOrder()) {
                holder.iconContainer.setBackgroundColor(Color.parseColor("#8bd378"));
                holder.iconView.setImageResource(R.drawable.notification_order);
            }
            // The unread dot follows hasNew, which is how the change made on tap becomes visible.
            holder.unreadView.setVisibility(item.hasNew ? View.VISIBLE : View.GONE);
            holder.titleView.setText(item.title);
            holder.contentView.setText(item.content);
            // date is epoch milliseconds, formatted with the shared SDF_B pattern.
            holder.timeView.setText(Constant.Time.SDF_B.format(item.date));
            return convertView;
        }
    }

    /**
     * ListView列表的ViewHolder
     */
    class ViewHolder {
        TextView titleView, contentView, timeView;
        View unreadView;
        View iconContainer;
        ImageView iconView;
    }

}
