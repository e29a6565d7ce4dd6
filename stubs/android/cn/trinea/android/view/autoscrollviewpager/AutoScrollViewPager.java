// Stand-in: replaces the trinea library's cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that, while started, slides to the next page every interval (after the last page
 * it goes back to the first), and waits while a finger is down. The duration factor slows the
 * automatic slides. Slide border mode 1 (cycle): a drag past the first page jumps to the last,
 * past the last to the first.
 */
public class AutoScrollViewPager extends ViewPager {

    private static final int SLIDE_BORDER_MODE_CYCLE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private DurationScroller scroller;
    private long interval = 1500;
    private double autoScrollDurationFactor = 1.0;
    private int slideBorderMode;
    private boolean touching;
    private float downX;
    private int downItem;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long delay = interval;
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1 && !touching) {
                int next = getCurrentItem() + 1;
                if (next >= adapter.getCount()) {
                    // The library's cycle animates this wrap by default; here it jumps.
                    setCurrentItem(0, false);
                } else if (scroller != null) {
                    scroller.factor = autoScrollDurationFactor;
                    setCurrentItem(next, true);
                    scroller.factor = 1.0;
                    delay += scroller.getDuration();
                } else {
                    setCurrentItem(next, true);
                }
            }
            handler.postDelayed(this, delay);
        }
    };

    /**
     * Only the XML constructor exists here; the library also takes a lone Context.
     */
    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        try {
            // The pager's own Scroller is swapped for one whose slides can be made slower.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new DurationScroller(context);
            field.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Slides keep the pager's own duration.
            scroller = null;
        }
    }

    public void startAutoScroll() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, interval);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(tick);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAutoScrollDurationFactor(double autoScrollDurationFactor) {
        this.autoScrollDurationFactor = autoScrollDurationFactor;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            downX = ev.getX();
            downItem = getCurrentItem();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            PagerAdapter adapter = getAdapter();
            float dx = ev.getX() - downX;
            if (action == MotionEvent.ACTION_UP && slideBorderMode == SLIDE_BORDER_MODE_CYCLE
                    && adapter != null && adapter.getCount() > 1 && Math.abs(dx) > touchSlop) {
                int last = adapter.getCount() - 1;
                if (downItem == 0 && dx > 0) {
                    setCurrentItem(last, false);
                } else if (downItem == last && dx < 0) {
                    setCurrentItem(0, false);
                }
            }
        }
        return handled;
    }

    private static class DurationScroller extends Scroller {
        double factor = 1.0;

        DurationScroller(Context context) {
            super(context, new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            });
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
