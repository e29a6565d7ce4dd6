/*
 * Draws a vertical wheel of adapter items and turns touches into pixel offsets. doScroll converts
 * each full item height of offset into a change of the current item. After a release, a
 * Scroller-driven runnable either flings and then justifies, or only justifies, so the wheel
 * always comes to rest with offset 0. currentItem, scrollingOffset and the justifying flag are
 * shared by the touch handler, the animation runnable and onDraw, all on the UI thread.
 */
package com.meldarix.kuaixiu.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text items: five rows show at once, the current item in the middle between two
 * lines. Dragging or flinging turns the wheel; it settles on the nearest item. Changes of the
 * current item reach the changing listeners, drags and flings the scrolling listeners.
 */
public class WheelView extends View {

    /**
     * Text size in px of every wheel; 0 or less means a default of 16sp.
     */
    public static int TEXT_SIZE = 0;

    /**
     * Rows in the measured height. onDraw paints one more row on each side, so partly shown rows
     * appear while scrolling.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int JUSTIFY_MILLIS = 300;
    private static final int FRAME_MILLIS = 16;
    private static final int CURRENT_COLOR = 0xFF333333;
    private static final int OTHER_COLOR = 0xFFAAAAAA;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    /**
     * Told in the order added, and only when the index really changes.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final int minFlingVelocity;

    /** Pixels the items are moved down from their resting place. */
    private int scrollingOffset;
    private boolean justifying;
    private int lastScrollerY;
    private float lastTouchY;
    private VelocityTracker velocityTracker;

    /**
     * Scroller reports a running total from 0. The difference to lastScrollerY turns it into
     * per-frame steps, so lastScrollerY must be reset to 0 whenever a scroll starts. A finished
     * fling (justifying false) leads into justify. A finished justify clears the offset.
     */
    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (more && !scroller.isFinished()) {
                postDelayed(this, FRAME_MILLIS);
            } else if (!justifying) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    /**
     * Sets the items; the current item is kept when it still exists, otherwise it moves to the
     * last item.
     */
    public void setAdapter(WheelAdapter adapter) {
        // A null adapter counts as zero items, and currentItem becomes 0. The clamp sets the field
        // directly, so listeners are not told.
        this.adapter = adapter;
        int count = itemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Selects an item; on a cyclic wheel the index wraps around, otherwise an index out of range
     * is ignored. Changing listeners are told when the item changes.
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Wraps negative indexes too. For example, with 24 items, -1 gives ((-1 % 24) + 24) %
            // 24 = 23, and 25 gives 1.
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            invalidate();
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /**
     * A cyclic wheel goes on from the last item to the first.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int textSize() {
        // TEXT_SIZE is static, so one value applies to every wheel in the process.
        if (TEXT_SIZE > 0) {
            return TEXT_SIZE;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
    }

    private int itemHeight() {
        // With a 48 px text size, each row is 96 px, and the wheel wants 5 × 96 = 480 px plus
        // padding.
        return textSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(textSize());
        int length = adapter == null ? -1 : adapter.getMaximumLength();
        // The width allows for at least four digit widths, plus one text size of margin on each
        // side. A null adapter gives -1, which rounds up to 4.
        int desiredWidth = (int) (textPaint.measureText("0") * Math.max(length, 4)) + textSize() * 2
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        int centerY = getHeight() / 2;
        float centerX = getWidth() / 2f;
        textPaint.setTextSize(textSize());
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting the baseline by half of -(ascent + descent) centres the glyphs on each row's y.
        float baselineShift = -(fm.ascent + fm.descent) / 2;

        int count = itemsCount();
        int half = VISIBLE_ITEMS / 2 + 1;
        // i runs from -3 to 3 around the current item. The count > 0 test keeps an empty wheel
        // from wrapping by zero.
        for (int i = -half; i <= half && count > 0; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            // A positive offset moves every row down by the same pixels as the drag.
            float y = centerY + i * itemHeight + scrollingOffset;
            textPaint.setColor(i == 0 ? CURRENT_COLOR : OTHER_COLOR);
            canvas.drawText(text, centerX, y + baselineShift, textPaint);
        }
        // The two lines frame the middle row, one row high and centred on the view.
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }

    /**
     * Moves the items by delta px; every full item height passed changes the current item.
     */
    private void doScroll(int delta) {
        int itemHeight = itemHeight();
        int count = itemsCount();
        scrollingOffset += delta;
        // Integer division truncates toward zero. With 96 px rows and an offset of 200, steps is
        // 2, the item moves two back, and 8 px remain. With -150, steps is -1, the item moves one
        // on, and -54 remains.
        int steps = scrollingOffset / itemHeight;
        // Dragging down, a positive offset, brings earlier items to the middle, so the index goes
        // down.
        int target = currentItem - steps;
        if (cyclic) {
            setCurrentItem(target);
            scrollingOffset -= steps * itemHeight;
        } else if (target < 0 || target >= count) {
            // The ends of a non-cyclic wheel stop it.
            setCurrentItem(target < 0 ? 0 : count - 1);
            stopAtEnd();
        } else {
            setCurrentItem(target);
            scrollingOffset -= steps * itemHeight;
            // At the first item a leftover downward offset, or at the last item an upward one,
            // would pull the wheel past its end, so it is cut off.
            if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
                stopAtEnd();
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on a disabled or empty wheel leaves the gesture to other views.
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over a vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A touch stops any fling or justify in progress, so the finger takes over from
                // where the wheel is.
                stopAnimation();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the whole pixels moved are applied and added to lastTouchY, so fractions
                // carry over to the next move.
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    lastTouchY += delta;
                    doScroll(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Only a real lift faster than the system's minimum fling speed flings. A cancel
                // always settles in place.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    fling((int) velocity);
                } else {
                    justify();
                }
                break;
        }
        return true;
    }

    private void fling(int velocity) {
        justifying = false;
        lastScrollerY = 0;
        // The bounds of ±Integer.MAX_VALUE / 2 leave the fling unbounded. A non-cyclic wheel's
        // ends stop it through stopAtEnd.
        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        post(animationStep);
    }

    /**
     * Settles the wheel on the nearest item.
     */
    private void justify() {
        int itemHeight = itemHeight();
        int distance;
        // Past half a row, the neighbouring item is nearer. The scroll then runs to a full row,
        // which doScroll turns into a step. With 96 px rows, an offset of 60 needs +36 and ends
        // one item back. An offset of 30 needs -30 back to 0.
        if (scrollingOffset > itemHeight / 2) {
            distance = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2) {
            distance = -itemHeight - scrollingOffset;
        } else {
            distance = -scrollingOffset;
        }
        // An offset already at 0 needs no animation.
        if (distance == 0) {
            finishScrolling();
            return;
        }
        justifying = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_MILLIS);
        post(animationStep);
    }

    private void stopAtEnd() {
        scrollingOffset = 0;
        // After a forced finish, the next animation frame sees no more scrolling and goes on to
        // justify.
        scroller.forceFinished(true);
    }

    private void stopAnimation() {
        removeCallbacks(animationStep);
        scroller.forceFinished(true);
        justifying = false;
    }

    private void finishScrolling() {
        justifying = false;
        scrollingOffset = 0;
        invalidate();
    }
}
