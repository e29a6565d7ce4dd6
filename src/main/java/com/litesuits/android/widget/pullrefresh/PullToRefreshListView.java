package com.litesuits.android.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh around a ListView. Besides the pull gestures it loads more when scroll-load is
 * on: once the user's scroll stops at the end of the list while more data is flagged, a footer in
 * the list shows the loading text and the listener's onPullUpToRefresh is called.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private TextView loadFooter;
    private boolean hasMoreData = true;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        // Built without the layout's attributes, so the list does not take this view's id.
        ListView listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_TOUCH_SCROLL && isScrollLoadEnabled() && hasMoreData
                        && !isPullRefreshing() && !isPullLoading() && isReadyForPullUp()) {
                    loadFooter.setText("正在加载...");
                    startLoading();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return listView;
    }

    @Override
    public void setScrollLoadEnabled(boolean enabled) {
        if (enabled == isScrollLoadEnabled()) {
            return;
        }
        super.setScrollLoadEnabled(enabled);
        ListView listView = getRefreshableView();
        if (enabled) {
            if (loadFooter == null) {
                loadFooter = createIndicator(getContext());
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                        getResources().getDisplayMetrics());
                loadFooter.setPadding(0, padding, 0, padding);
            }
            updateLoadFooter();
            listView.addFooterView(loadFooter, null, false);
        } else {
            listView.removeFooterView(loadFooter);
        }
    }

    /**
     * Whether another page may follow; when false, scrolling to the end loads nothing and the
     * footer says so.
     */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        if (loadFooter != null && !isPullLoading()) {
            updateLoadFooter();
        }
    }

    @Override
    public void onPullUpRefreshComplete() {
        super.onPullUpRefreshComplete();
        if (loadFooter != null) {
            updateLoadFooter();
        }
    }

    private void updateLoadFooter() {
        loadFooter.setText(hasMoreData ? "上拉加载更多" : "没有更多数据了");
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView listView = getRefreshableView();
        int count = listView.getCount();
        if (count == 0 || listView.getChildCount() == 0) {
            return false;
        }
        if (listView.getLastVisiblePosition() < count - 1) {
            return false;
        }
        View last = listView.getChildAt(listView.getChildCount() - 1);
        return last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }
}
