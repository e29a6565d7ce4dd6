package com.litesuits.android.widget.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout wrapping a refreshable view between a header and a footer. Pulling the
 * view down at its top shows the header and, once released past the threshold, calls
 * {@link OnRefreshListener#onPullDownToRefresh}; pulling it up at its end (when pull-load is on)
 * does the same with the footer and {@link OnRefreshListener#onPullUpToRefresh}. The caller ends
 * each refresh with {@link #onPullDownRefreshComplete()} or {@link #onPullUpRefreshComplete()}.
 *
 * @param <T> the wrapped view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Told when the user asks for fresh data (pull down) or for more data (pull up or scroll to
     * the end).
     */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int NONE = 0;
    private static final int DOWN = 1;
    private static final int UP = -1;
    private static final float FRICTION = 2f;
    private static final long ANIMATION_MILLIS = 200;

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    private final int threshold;
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnRefreshListener<T> refreshListener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private boolean scrollLoadEnabled = false;
    private boolean pullDownRefreshing;
    private boolean pullUpRefreshing;

    private int dragDirection = NONE;
    private float lastY;
    private float pullDistance;
    private Runnable headerAnimation;
    private Runnable footerAnimation;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerView = createIndicator(context);
        refreshableView = createRefreshableView(context);
        footerView = createIndicator(context);
        addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(footerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    /**
     * Builds the wrapped view.
     */
    protected abstract T createRefreshableView(Context context);

    /**
     * True when the wrapped view shows its very top, so a downward drag pulls the header.
     */
    protected abstract boolean isReadyForPullDown();

    /**
     * True when the wrapped view shows its very end.
     */
    protected abstract boolean isReadyForPullUp();

    /**
     * Builds a text view used as an indicator (header, footer); centred grey text.
     */
    protected TextView createIndicator(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return view;
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    /**
     * Turns the pull-down gesture on or off.
     */
    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /**
     * Turns the pull-up gesture on or off.
     */
    public void setPullLoadEnabled(boolean enabled) {
        pullLoadEnabled = enabled;
    }

    /**
     * Turns loading more on reaching the end of the view on or off; subclasses that can scroll
     * act on it.
     */
    public void setScrollLoadEnabled(boolean enabled) {
        scrollLoadEnabled = enabled;
    }

    protected boolean isScrollLoadEnabled() {
        return scrollLoadEnabled;
    }

    /**
     * Starts a pull-down refresh from code after the delay: the header shows its refreshing
     * text (growing smoothly or at once) and the listener's onPullDownToRefresh is called.
     */
    public void doPullRefreshing(final boolean smoothScroll, long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPullDownRefreshing(smoothScroll);
            }
        }, delayMillis);
    }

    /**
     * Ends a pull-down refresh: the header closes.
     */
    public void onPullDownRefreshComplete() {
        if (pullDownRefreshing) {
            pullDownRefreshing = false;
            animateIndicator(headerView, 0);
        }
    }

    /**
     * Ends a pull-up refresh: the footer closes.
     */
    public void onPullUpRefreshComplete() {
        if (pullUpRefreshing) {
            pullUpRefreshing = false;
            animateIndicator(footerView, 0);
        }
    }

    protected boolean isPullRefreshing() {
        return pullDownRefreshing;
    }

    protected boolean isPullLoading() {
        return pullUpRefreshing;
    }

    /**
     * Marks a pull-up load as running and calls the listener; used by the pull-up gesture and by
     * subclasses that load when scrolled to the end.
     */
    protected void startLoading() {
        pullUpRefreshing = true;
        if (refreshListener != null) {
            refreshListener.onPullUpToRefresh(this);
        }
    }

    private void startPullDownRefreshing(boolean smooth) {
        if (pullDownRefreshing || pullUpRefreshing) {
            return;
        }
        pullDownRefreshing = true;
        headerView.setText("正在刷新...");
        if (smooth) {
            animateIndicator(headerView, threshold);
        } else {
            cancelAnimation(headerView);
            setIndicatorHeight(headerView, threshold);
        }
        if (refreshListener != null) {
            refreshListener.onPullDownToRefresh(this);
        }
    }

    private boolean canStartDrag(float dy) {
        if (pullDownRefreshing || pullUpRefreshing || Math.abs(dy) <= touchSlop) {
            return false;
        }
        if (dy > 0 && pullRefreshEnabled && isReadyForPullDown()) {
            dragDirection = DOWN;
        } else if (dy < 0 && pullLoadEnabled && isReadyForPullUp()) {
            dragDirection = UP;
        } else {
            return false;
        }
        pullDistance = 0;
        cancelAnimation(dragDirection == DOWN ? headerView : footerView);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullRefreshEnabled && !pullLoadEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragDirection = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == NONE && canStartDrag(ev.getY() - lastY)) {
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragDirection = NONE;
                break;
        }
        return dragDirection != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullRefreshEnabled && !pullLoadEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the wrapped view did not take the touch (e.g. it is empty).
                lastY = ev.getY();
                dragDirection = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == NONE) {
                    if (canStartDrag(ev.getY() - lastY)) {
                        lastY = ev.getY();
                    }
                    return true;
                }
                pullDistance = Math.max(0, pullDistance + dragDirection * (ev.getY() - lastY) / FRICTION);
                lastY = ev.getY();
                TextView indicator = dragDirection == DOWN ? headerView : footerView;
                setIndicatorHeight(indicator, (int) pullDistance);
                boolean past = pullDistance >= threshold;
                if (dragDirection == DOWN) {
                    indicator.setText(past ? "松开刷新" : "下拉刷新");
                } else {
                    indicator.setText(past ? "松开加载更多" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection != NONE) {
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP && pullDistance >= threshold);
                }
                return true;
        }
        return true;
    }

    private void release(boolean refresh) {
        int direction = dragDirection;
        dragDirection = NONE;
        if (direction == DOWN) {
            if (refresh) {
                startPullDownRefreshing(true);
            } else {
                animateIndicator(headerView, 0);
            }
        } else {
            if (refresh) {
                footerView.setText("正在加载...");
                animateIndicator(footerView, threshold);
                startLoading();
            } else {
                animateIndicator(footerView, 0);
            }
        }
    }

    private void setIndicatorHeight(View indicator, int height) {
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        lp.height = height;
        indicator.setLayoutParams(lp);
    }

    private void cancelAnimation(View indicator) {
        Runnable running = indicator == headerView ? headerAnimation : footerAnimation;
        if (running != null) {
            handler.removeCallbacks(running);
        }
    }

    /**
     * Moves the indicator's height to the target over a short time.
     */
    private void animateIndicator(final View indicator, final int target) {
        cancelAnimation(indicator);
        final int start = indicator.getLayoutParams().height;
        final long startTime = SystemClock.uptimeMillis();
        Runnable animation = new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ANIMATION_MILLIS);
                setIndicatorHeight(indicator, start + Math.round((target - start) * t));
                if (t < 1f) {
                    handler.postDelayed(this, 16);
                }
            }
        };
        if (indicator == headerView) {
            headerAnimation = animation;
        } else {
            footerAnimation = animation;
        }
        animation.run();
    }
}
