/*
 * Shows the wallet's income and withdrawal history as a paged pull-to-refresh list. onCreate
 * configures the list and starts a pull-down refresh. The refresh listener asks WalletViewModel
 * for the page held in the shared page field, and response either replaces the rows for page 0 or
 * appends them, switching between the list and an empty view. MyAdapter keeps the rows and draws
 * each one as a withdrawal or an income entry.
 */
package com.meldarix.kuaixiu.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.model.WalletViewModel;
import com.meldarix.kuaixiu.model.WalletViewModel.Balance;
import com.litesuits.android.widget.pullrefresh.PullToRefreshBase;
import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.litesuits.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class WalletBalanceActivity extends KuaixiuActivityBase {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    private View emptyContainer;
    private MyAdapter adapter;
    private WalletViewModel walletViewModel;
    /**
     * Index of the page last requested, starting at 0; response reads it to choose between
     * replacing and appending, so it must be set before each request.
     */
    private int page;

    private PullToRefreshBase.OnRefreshListener mRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            page = 0;
            // Old rows are dropped only when the first page arrives, so a refresh replaces the
            // list rather than appending to it, and a failed one keeps it.
            walletViewModel.balanceList(page, response);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Advanced before the request so response sees the page being fetched: with pages 0
            // and 1 shown, a scroll-load asks for page 2.
            page++;
            walletViewModel.balanceList(page, response);
        }
    };


    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        View iconContainer;
        ImageView iconView;
        TextView infoView;
        TextView moneyView;
    }

    /**
     * Rows accumulate across pages; clear and addData both notify the list so it redraws.
     */
    private class MyAdapter extends BaseAdapter {
        private List<Balance> data = new ArrayList<>();

        public void clear() {
            data.clear();
            notifyDataSetChanged();
        }

        public void addData(List<Balance> data) {
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Balance getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list has none to recycle; otherwise the holder
            // stored on the recycled row is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_balance, null);
                holder.iconContainer = convertView.findViewById(R.id.icon_container);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.infoView = (TextView) convertView.findViewById(R.id.label_info);
                holder.moneyView = (TextView) convertView.findViewById(R.id.label_money);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Balance balance = getItem(position);
            // Withdrawals get an amber badge and a minus amount, and income gets a green badge and
            // a plus amount; each uses one colour for both the badge background and the amount
            // text.
            if (balance.isWithdraw()) {
                int withdrawColor = Color.parseColor("#d48923");
                holder.iconContainer.setBackgroundColor(withdrawColor);
                holder.iconView.setImageResource(R.drawable.notification_coupon);
                holder.infoView.setText("提现\n" + Constant.Time.SDF_B.format(balance.finishTime));
                holder.moneyView.setTextColor(withdrawColor);
                holder.moneyView.setText("-" + money(balance.amount));
            } else if (balance.isIncome()) {
                int incomeColor = Color.parseColor("#8bd378");
                holder.iconContainer.setBackgroundColor(incomeColor);
                holder.iconView.setImageResource(R.drawable.notification_order);
                holder.infoView.setText("收益\n" + Constant.Time.SDF_B.format(balance.finishTime));
                holder.moneyView.setTextColor(incomeColor);
                holder.moneyView.setText("+" + money(balance.amount));
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        walletViewModel = new WalletViewModel();
        setContentView(R.layout.activity_wallet_balance);
        setTitleBar("收支明细");
        mPullListView = (PullToRefreshListView) findViewById(R.id.list_balance);
        mPullListView.setPullRefreshEnabled(true);
        // Pull-down refresh and scroll loading are on and the pull-up gesture is off, so further
        // pages are reached by scrolling rather than pulling.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        mPullListView.setOnRefreshListener(mRefreshListener);

        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.ui_divider_bg)));
        listView.setDividerHeight(DensityUtil.dip2px(context, 1));
        listView.setVerticalScrollBarEnabled(false);

        emptyContainer = findViewById(R.id.container_empty);

        // The adapter is attached to the list only when a first page with rows arrives in
        // response.
        adapter = new MyAdapter();
        mPullListView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);

        // Starts the first load by running a pull-down refresh, which requests page 0 through
        // mRefreshListener.
        mPullListView.doPullRefreshing(true, 100);
    }

    private FetchDataListener response = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            List<Balance> balanceList = apiResult.getModels(Balance.class);
            // Both indicators are stopped whichever kind of load finished, because one listener
            // serves both.
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
            // 设置更多数据可见性
            mPullListView.setHasMoreData(balanceList != null && balanceList.size() == 20);
            // Page 0 replaces everything: an empty or null first page hides the list and shows the
            // empty view, and otherwise the list is shown with the new rows.
            if (page == 0) {
                adapter.clear();
                if (balanceList != null && balanceList.size() > 0) {
                    mPullListView.setVisibility(View.VISIBLE);
                    emptyContainer.setVisibility(View.GONE);
                    listView.setAdapter(adapter);
                    adapter.addData(balanceList);
                } else {
                    mPullListView.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // Later pages only append; an empty one changes nothing beyond the has-more flag
                // set above.
                if (balanceList != null && balanceList.size() > 0) {
                    adapter.addData(balanceList);
                }
            }
        }

        @Override
        public void onFailure(String errorDescribe) {
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
            // The failed page is asked for again by the next scroll-load.
            if (page > 0) {
                // The guard keeps page at 0 when the first load fails.
                page--;
            }
        }
    };
}
