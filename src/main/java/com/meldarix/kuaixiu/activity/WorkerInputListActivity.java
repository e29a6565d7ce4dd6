/*
 * Shows the list of worker submissions fetched from the server, inside a pull-to-refresh list that
 * only supports pulling down. Every time the screen comes to the front, onResume starts a refresh.
 * That refresh calls the onRefreshListener, which asks WorkerViewModel for the list and passes in
 * workerInputListResponse. The response either fills the adapter and hides the screen-tall footer,
 * or clears the adapter and turns the footer into an empty-state panel. The footer, adapter and
 * list view are created once in onCreate and shared by all of these callbacks.
 */
package com.meldarix.kuaixiu.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WorkerViewModel;
import com.litesuits.android.widget.pullrefresh.PullToRefreshBase;
import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.litesuits.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkerInputListActivity extends KuaixiuActivityBase {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    private MyAdapter adapter;
    private View footerView;
    private WorkerViewModel workerViewModel;
    /**
     * Only pull-down does anything, since onCreate turns off pull-up and scroll loading, so
     * onPullUpToRefresh is never expected to do work.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            workerViewModel.fetchWorkerInputList(workerInputListResponse);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        }
    };
    /**
     * Both branches first end the pull-down animation; if either one skipped
     * onPullDownRefreshComplete, the refresh header would keep spinning.
     */
    private FetchDataListener workerInputListResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            mPullListView.onPullDownRefreshComplete();
            // A null list and an empty list are handled the same way and both lead to the
            // empty-state footer.
            List<WorkerViewModel.WorkerInput> list = apiResult.getModels(WorkerViewModel.WorkerInput.class);
            if (list != null && list.size() > 0) {
                adapter.setData(list);
                // Taking the footer off means the real rows are not followed by a blank area the
                // height of the screen.
                listView.removeFooterView(footerView);
            } else {
                adapter.clear();
                // The footer from onCreate or an earlier empty answer is still there; it is added once.
                listView.removeFooterView(footerView);
                // Passing false makes the footer unselectable, so tapping the empty panel does
                // nothing.
                listView.addFooterView(footerView, null, false);
                footerView.findViewById(R.id.image).setBackgroundResource(R.drawable.img_wujilu);
                ((TextView) footerView.findViewById(R.id.label_empty)).setText("内容为空");
            }
        }

        @Override
        public void onFailure(String description) {
            mPullListView.onPullDownRefreshComplete();
            toast(description);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerViewModel = new WorkerViewModel();
        setContentView(R.layout.activity_worker_input_list);
        setTitleBar("征集师傅列表");
        showTitleDivider();

        mPullListView = (PullToRefreshListView) findViewById(R.id.pull_list);
        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(onRefreshListener);

        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        addFooter();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Sizes the footer to fill the screen below the status bar and a 48dp title bar. For example,
     * with a 1920 px tall screen, a 72 px status bar and a density of 3 (48dp = 144 px), the
     * height is 1920 - 72 - 144 = 1704 px. The footer starts out blank, with a transparent image
     * and empty text, so nothing flashes before the first answer arrives. It is added before
     * setAdapter because older Android ListView versions only accept footers added before an
     * adapter is set.
     */
    private void addFooter() {
        footerView = getLayoutInflater().inflate(R.layout.fragment_empty, null);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int titleHeight = DensityUtil.dip2px(context, 48);
        int height = dm.heightPixels - getStatusBarHeight() - titleHeight;
        footerView.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels, height));
        footerView.findViewById(R.id.image).setBackgroundColor(Color.parseColor("#00000000"));
        ((TextView) footerView.findViewById(R.id.label_empty)).setText("");
        listView.addFooterView(footerView, null, false);
    }

    /**
     * Looks up the system "status_bar_height" dimension by name. If that resource is not found it
     * returns 0, and the footer height then only subtracts the title bar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes every time the activity comes back to the front, not only the first time, so
        // the list reloads after returning from other screens; the refresh runs after a 100 ms
        // delay.
        mPullListView.doPullRefreshing(true, 100);
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * The adapter owns this list; setData copies the caller's items into it, so changes the
         * caller makes to its own list later do not reach the adapter.
         */
        private List<WorkerViewModel.WorkerInput> data = new ArrayList<>();

        public void clear() {
            data.clear();
            notifyDataSetChanged();
        }

        public void setData(List<WorkerViewModel.WorkerInput> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public WorkerViewModel.WorkerInput getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids are not stable when the data is replaced.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            // Row views are recycled: a new row is inflated only when none is offered, and the
            // looked-up child views are cached in its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_worker_input, null);
                holder.mobileView = (TextView) view.findViewById(R.id.label_mobile);
                holder.statusView = (TextView) view.findViewById(R.id.label_status);
                holder.nameView = (TextView) view.findViewById(R.id.label_name);
                holder.descriptionView = (TextView) view.findViewById(R.id.label_description);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            WorkerViewModel.WorkerInput workerInput = getItem(i);
            holder.mobileView.setText("手机：" + workerInput.mobile);
            holder.statusView.setText(workerInput.status);
            // An empty name still shows the label prefix, so the row layout keeps the same lines.
            if (!TextUtils.isEmpty(workerInput.name)) {
                holder.nameView.setText("姓名：" + workerInput.name);
            } else {
                holder.nameView.setText("姓名：");
            }
            if (!TextUtils.isEmpty(workerInput.remake)) {
                holder.descriptionView.setText(workerInput.remake);
            } else {
                // The text is cleared on purpose because a recycled row may still show the
                // previous item's description.
                holder.descriptionView.setText("");
            }


            return view;
        }
    }

    private class ViewHolder {
        TextView mobileView;
        TextView statusView;
        TextView nameView;
        TextView descriptionView;
    }


}
