/*
 * Lays out its two children itself. The menu sits at the left with the width less the behind
 * offset; the content has full width and is shifted right by the menu width while the menu shows.
 * Opening and closing only flip a flag and request a layout, so the move is instant. Touches on
 * the exposed strip are taken from the content to close the menu. setMenu and setContent may be
 * called in either order.
 */
package com.litesuits.android.widget.sidemenu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A side menu: the menu view lies behind, the content view above it. Showing the menu slides the
 * content to the right so that only the behind offset of it stays visible at the right edge; a
 * tap on that strip shows the content again.
 */
public class SlidingMenu extends ViewGroup {

    /**
     * Told each time the menu opens or closes.
     */
    public interface OnToggleListener {
        void onToggle(boolean menuShowing);
    }

    private View menu;
    private View content;
    /**
     * 0 by default, which gives the menu full width and moves the content wholly off screen when
     * the menu shows.
     */
    private int behindOffset;
    private boolean menuShowing;
    private OnToggleListener onToggleListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * Sets the view shown above the menu.
     */
    public void setContent(View view) {
        if (content != null) {
            // The previous content is removed first, so only one content child remains.
            removeView(content);
        }
        content = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the view shown behind the content.
     */
    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        // INVISIBLE while closed, so the menu is neither drawn nor touched under the content.
        menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        // Index 0 keeps the menu under the content.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Width in px of the content strip that stays visible while the menu shows.
     */
    public void setBehindOffset(int px) {
        behindOffset = px;
        // Both measure and layout use the offset, so a new layout is needed.
        requestLayout();
    }

    public void setOnToggleListener(OnToggleListener listener) {
        onToggleListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        setMenuShowing(true);
    }

    public void showContent() {
        setMenuShowing(false);
    }

    private void setMenuShowing(boolean showing) {
        // Repeat calls change nothing and do not notify the listener.
        if (menuShowing == showing) {
            return;
        }
        menuShowing = showing;
        if (menu != null) {
            menu.setVisibility(showing ? VISIBLE : INVISIBLE);
        }
        // The content's position is only applied in onLayout, so the change shows after the next
        // layout pass.
        requestLayout();
        invalidate();
        if (onToggleListener != null) {
            onToggleListener.onToggle(showing);
        }
    }

    private int menuWidth() {
        // Based on the current width, so it is 0 before the first layout and also when the offset
        // exceeds the width.
        return Math.max(0, getWidth() - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (menu != null) {
            // Same rule as menuWidth but from the measured width, because getWidth is not yet
            // current while measuring: 1080 px wide with a 200 px offset gives an 880 px menu.
            int menuWidth = Math.max(0, width - behindOffset);
            menu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
        }
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (menu != null) {
            menu.layout(0, 0, menu.getMeasuredWidth(), height);
        }
        if (content != null) {
            // The content keeps its full width and is only shifted, so with an 880 px menu and
            // 1080 px width it spans 880..1960 and its right part runs off screen.
            int left = menuShowing ? menuWidth() : 0;
            content.layout(left, 0, left + width, height);
        }
    }

    /**
     * Intercepting from the down event on hands the whole gesture to onTouchEvent, so the
     * content's children never see it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu shows, the visible strip of content only closes the menu.
        return menuShowing && ev.getX() >= menuWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches over the menu are not consumed here.
        if (!menuShowing || ev.getX() < menuWidth()) {
            return false;
        }
        // Closes on release, not on down, while the whole gesture is consumed.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }
}
