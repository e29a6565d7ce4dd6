/*
 * Both gestures are built into one ListView subclass, with no extra header view. The header is
 * made by growing the top padding and drawing text into the gap in dispatchDraw. A downward drag
 * at the top becomes header height, and the release either starts a refresh or collapses the
 * header. The scroll listener watches for the footer and starts a load. The refreshing and loading
 * flags keep the two from running together and stay set until the matching complete method is
 * called.
 */
package com.litesuits.android.widget.pullrefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes and loads more. When pull-refresh is on, pulling the list down at its top
 * opens a header above the rows (drawn in the top padding, so row positions stay those of the
 * adapter); released past the threshold it calls {@link OnRefreshListener#onPullDownToRefresh}.
 * When loading is on (pull-load or scroll-load) a footer row ends the list, and once it shows
 * while more data is flagged {@link OnRefreshListener#onPullUpToRefresh} is called. The caller
 * ends each with {@link #onPullDownRefreshComplete()} or {@link #onPullUpRefreshComplete()}.
 *
 * @param <T> the refreshable view: the list itself
 */
public abstract class PullToRefreshBase<T extends View> extends ListView {

    /**
     * Told when the user asks for fresh data (pull down) or for more data (end of the list).
     */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Header height in px (60dp) that a pull must reach to refresh; the header also stays at this
     * height while refreshing, and the footer's vertical padding is a fifth of it.
     */
    private final int threshold;
    private final int touchSlop;
    /**
     * Top padding from the layout, taken once, so the header can be added on top of it and removed
     * again without drifting.
     */
    private final int basePaddingTop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView footer;

    private OnRefreshListener<T> refreshListener;
    private boolean pullRefreshEnabled;
    private boolean pullLoadEnabled;
    private boolean scrollLoadEnabled;
    /**
     * Starts true, so reaching the end the first time loads.
     */
    private boolean hasMoreData = true;
    private boolean refreshing;
    private boolean loading;
    /**
     * True from the moment a drag is taken over as a pull until it ends with up or cancel.
     */
    private boolean pulling;
    /**
     * Y where the current gesture went down, compared against the touch slop to tell a pull from a
     * tap.
     */
    private float downY;
    /**
     * Y of the previous move during a pull, so each move adds only its own distance.
     */
    private float lastY;
    /**
     * Current header height in px; 0 means no header text is drawn.
     */
    private int headerHeight;
    private String headerText = "";

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        basePaddingTop = getPaddingTop();
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(Color.GRAY);
        footer.setPadding(0, threshold / 5, 0, threshold / 5);
        // Sets the footer's first text; the footer is not in the list until a load mode is turned
        // on.
        updateFooter();
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows besides the header and footer rows, and the footer among the visible ones.
                if ((pullLoadEnabled || scrollLoadEnabled) && hasMoreData && !loading && !refreshing
                        && refreshListener != null && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Set before the listener is called, so the frequent onScroll calls during
                    // scrolling do not call it again; it stays set until onPullUpRefreshComplete.
                    loading = true;
                    updateFooter();
                    refreshListener.onPullUpToRefresh(PullToRefreshBase.this);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public T getRefreshableView() {
        // Returns the list itself, so T must be a type this view is; PullToRefreshListView uses
        // ListView.
        return (T) this;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    /**
     * Turns the pull-down gesture on or off (off at first).
     */
    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /**
     * Either this or scroll-load adds the footer row and loads more when it shows.
     */
    public void setPullLoadEnabled(boolean enabled) {
        pullLoadEnabled = enabled;
        // Remove-then-add on every change keeps the footer from being added twice, and removes it
        // when both modes are off.
        showFooter();
    }

    public void setScrollLoadEnabled(boolean enabled) {
        scrollLoadEnabled = enabled;
        showFooter();
    }

    /**
     * Whether another page may follow; when false reaching the end loads nothing and the footer
     * says so.
     */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        updateFooter();
    }

    /**
     * Starts a pull-down refresh from code after the delay: the header opens with its refreshing
     * text and the listener's onPullDownToRefresh is called.
     */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        // The start is posted to the view's message queue. If a refresh or load is running by
        // then, startRefreshing does nothing.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing();
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        refreshing = false;
        // Drops the padding back to its base value and stops the header text from being drawn.
        setHeader(0, "");
    }

    public void onPullUpRefreshComplete() {
        loading = false;
        updateFooter();
    }

    private void startRefreshing() {
        // Ignored while either one runs, so a second request cannot call the listener twice.
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        // The header is held at exactly the threshold height while the refresh runs.
        setHeader(threshold, "正在刷新...");
        if (refreshListener != null) {
            refreshListener.onPullDownToRefresh(this);
        }
    }

    private void showFooter() {
        removeFooterView(footer);
        if (pullLoadEnabled || scrollLoadEnabled) {
            // Not selectable, so a tap on the footer does not fire an item click.
            addFooterView(footer, null, false);
        }
    }

    private void updateFooter() {
        footer.setText(loading ? "正在加载..." : hasMoreData ? "上拉加载更多" : "没有更多数据了");
    }

    private void setHeader(int height, String text) {
        headerHeight = height;
        headerText = text;
        // The extra top padding is what pushes the rows down to open the header gap.
        setPadding(getPaddingLeft(), basePaddingTop + height, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    private boolean isAtTop() {
        // At the top when the list is empty, or when position 0 is first and its top is not
        // scrolled up under the padding.
        return getChildCount() == 0 || getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recorded here as well because, when a child takes the down event, onTouchEvent may
            // see only the later moves.
            downY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While pulling is off or a refresh or load runs, the list behaves as a plain ListView.
        if (!pullRefreshEnabled || refreshing || loading) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only with a downward move past the slop while at the top; other
                // drags scroll as usual.
                if (!pulling && ev.getY() - downY > touchSlop && isAtTop()) {
                    // The list's own scroll or tap ends here; the drag now opens the header.
                    pulling = true;
                    lastY = ev.getY();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // The copy sent as ACTION_CANCEL resets the list's scroll and press state, and
                    // it is recycled at once because obtain created it.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    // Half the finger's movement is added, so the header trails the finger: a 240
                    // px drag makes a 120 px header. Moving back up shrinks it, but never below 0.
                    int height = Math.max(0, headerHeight + (int) ((ev.getY() - lastY) / 2));
                    lastY = ev.getY();
                    // The text switches once the height reaches the threshold, showing that a
                    // release would now refresh.
                    setHeader(height, height >= threshold ? "松开刷新" : "下拉刷新");
                    // Consumed so the list does not scroll while the header is being dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // A cancel always collapses, even past the threshold; only a real release
                    // starts the refresh.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && headerHeight >= threshold) {
                        startRefreshing();
                    } else {
                        setHeader(0, "");
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerHeight > 0) {
            // Text is centred across the width and, vertically, in the header gap. ascent is
            // negative, so for a 60 px header with ascent -14 and descent 4 the baseline lands (60
            // + 14 - 4) / 2 = 35 px below the base padding.
            canvas.drawText(headerText, getWidth() / 2f, basePaddingTop + (headerHeight - paint.ascent() - paint.descent()) / 2, paint);
        }
    }
}
