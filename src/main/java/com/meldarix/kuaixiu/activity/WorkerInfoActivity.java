/*
 * Shows one repair worker's profile in a list header and pages that worker's comments below it,
 * loading more as the user scrolls to the bottom. The worker is found either by an id extra or by
 * an order id. With an id, the profile and the first comment page are requested together. With an
 * order id, the comment request waits until the profile reply supplies the id. Each comment page
 * is appended to the adapter, and the shared page counter is raised by scroll-load and lowered
 * again when a page fails.
 */
package com.meldarix.kuaixiu.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WorkerViewModel;
import com.meldarix.kuaixiu.model.WorkerViewModel.Worker;
import com.meldarix.kuaixiu.model.WorkerViewModel.WorkerComment;
import com.litesuits.android.widget.RatingStars;
import com.litesuits.android.widget.pullrefresh.PullToRefreshBase;
import com.litesuits.android.widget.pullrefresh.PullToRefreshListView;
import com.litesuits.common.utils.DensityUtil;
import com.litesuits.common.utils.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkerInfoActivity extends KuaixiuActivityBase {

    private WorkerViewModel workerViewModel;
    private PullToRefreshListView mPullListView;
    private MyAdapter adapter;
    /**
     * Zero-based comment page index, starting at 0 as a field default, and shared by both
     * listeners.
     */
    private int page;
    /**
     * Stays empty on the order-id path until workerResponse copies it from the loaded worker.
     */
    private String workerId;
    private Worker worker;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerViewModel = new WorkerViewModel();
        setContentView(R.layout.activity_worker_info);
        setTitleBar("维修师傅");
        showTitleDivider();
        showProgressDialog();
        // The extra key is the literal class name "java.lang.String", so callers must put the
        // worker id under that same key.
        workerId = getIntent().getStringExtra(String.class.getName());
        String orderId = getIntent().getStringExtra("order");
        // If neither extra is set, no request is made at all.
        if (!TextUtils.isEmpty(workerId)) {
            workerViewModel.fetchWorker(workerId, workerResponse);
            workerViewModel.fetchWorkerComments(page, workerId, commentsResponse);
        } else if (!TextUtils.isEmpty(orderId)) {
            workerViewModel.fetchWorkerByOrder(orderId, workerResponse);
        }
        mPullListView = (PullToRefreshListView) findViewById(R.id.pull_list);
        // Both pull gestures are off, so only scroll-loading at the list bottom reaches
        // onPullUpToRefresh.
        mPullListView.setPullRefreshEnabled(false);
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        mPullListView.setOnRefreshListener(onRefreshListener);
        ListView listView = mPullListView.getRefreshableView();
        headerView = getLayoutInflater().inflate(R.layout.header_worker_info, null);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.ui_divider_bg)));
        listView.setDividerHeight(DensityUtil.dip2px(context, 1));
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    private PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase
            .OnRefreshListener<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // The counter is advanced before the request, and commentsResponse.onFailure undoes
            // it.
            page++;
            workerViewModel.fetchWorkerComments(page, workerId, commentsResponse);
        }
    };
    private FetchDataListener commentsResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            List<WorkerComment> list = apiResult.getModels(WorkerComment.class);
            mPullListView.onPullUpRefreshComplete();
            // A full page of 20 or more keeps scroll-loading on, while a short page such as 7
            // items marks the end; an exactly full last page still costs one empty fetch.
            mPullListView.setHasMoreData(list != null && list.size() >= 20);
            if (list != null) {
                // Rows are appended, so earlier pages stay visible.
                adapter.setData(list);
            }
        }

        @Override
        public void onFailure(String description) {
            // The footer is reset, and the failed page is asked for again by the next scroll-load.
            mPullListView.onPullUpRefreshComplete();
            if (page > 0) {
                page--;
            }
            toast(description);
        }
    };
    private FetchDataListener workerResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            worker = apiResult.getModel(Worker.class);
            // On the order-id path, this is where the first comment page (page 0) is requested.
            if (TextUtils.isEmpty(workerId)) {
                workerId = String.valueOf(worker.id);
                workerViewModel.fetchWorkerComments(page, workerId, commentsResponse);
            }
            fillContent();
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    private List<WorkerComment> prepareComments() {
        List<WorkerComment> workerComments = new ArrayList<>();
        if (page < 5) {
            for (int i = 0; i < 20; i++) {
                workerComments.add(comment(i));
            }
        } else {
            for (int i = 0; i < 5; i++) {
                workerComments.add(comment(i));
            }
        }
        return workerComments;
    }

    private WorkerComment comment(int i) {
        WorkerComment workerComment = new WorkerComment();
        workerComment.memberName = String.format("user_%1$d_%2$d", page, i);
        workerComment.content = "hello apple banana cat dog egg fruit google ";
        workerComment.star = RandomUtil.getRandom(5);
        return workerComment;
    }

    private void fillContent() {
        loadAvatar((ImageView) headerView.findViewById(R.id.avatar), worker.avatarPath);
        setText(R.id.label_worker_name, worker.name);
        setText(R.id.label_like_count, String.valueOf(worker.praiseCount));
        setText(R.id.label_dislike_count, String.valueOf(worker.treadCount));
        // The count and its label are joined by a newline, so a count of 12 renders as "12" above
        // the label.
        setText(R.id.label_comment_count, String.format("%d\n评论次数", worker.commentCount));
        setText(R.id.label_serve_count, String.format("%d\n服务次数", worker.serviceCount));
        RatingStars.rate(findViewById(R.id.stars), worker.star);
    }

    /**
     * Ids are resolved inside headerView, so callers may only pass ids from the header layout.
     */
    @Override
    public void setText(int rid, String text) {
        TextView tv = (TextView) headerView.findViewById(rid);
        tv.setText(text);
    }

    /**
     * Caches a comment row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        View starsView;
        TextView nameView;
        TextView contentView;
    }

    class MyAdapter extends BaseAdapter {

        private List<WorkerComment> data = new ArrayList<>();

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public WorkerComment getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since comments carry no id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A null convertView means a fresh row; otherwise the recycled row's tagged holder is
            // reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_worker_comment, null);
                vh = new ViewHolder();
                vh.starsView = convertView.findViewById(R.id.stars);
                vh.nameView = (TextView) convertView.findViewById(R.id.label_name);
                vh.contentView = (TextView) convertView.findViewById(R.id.label_content);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            WorkerComment comment = getItem(position);
            RatingStars.rate(vh.starsView, comment.star);
            vh.nameView.setText(comment.memberName);
            vh.contentView.setText(comment.content);
            return convertView;
        }

        /**
         * Appends rather than replaces, and then notifies the list to redraw.
         */
        public void setData(List<WorkerComment> data) {
            this.data.addAll(data);
            this.notifyDataSetChanged();
        }
    }
}
