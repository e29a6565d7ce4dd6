/*
 * Works out how many fixed-width items fit across the container, then deals the views out in order
 * into new horizontal rows of that size. Gaps are added as margins, so the first item of a row and
 * the first row get none. The width comes from the container's laid-out size when it has one, and
 * otherwise from the screen.
 */
package com.litesuits.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Lays views out in rows: each row is a horizontal LinearLayout holding as many items as fit the
 * container's width, and the rows are added to the container one under another.
 */
public class ViewUtils {

    /**
     * Adds the views to the container in rows.
     *
     * @param context   context for the row layouts
     * @param container vertical container that receives the rows
     * @param views     items, each already sized by its own layout params
     * @param itemWidth width of one item in px, used to count how many fit in a row
     * @param gravity   gravity of the items within each row, e.g. Gravity.LEFT or Gravity.CENTER
     * @param hGap      horizontal gap between two items of a row, px
     * @param vGap      vertical gap between two rows, px
     */
    public static void addViews(Context context, LinearLayout container, List<? extends View> views,
                                int itemWidth, int gravity, int hGap, int vGap) {
        container.setOrientation(LinearLayout.VERTICAL);
        // A row has one gap fewer than it has items, so hGap is added to both sides of the
        // division. With 1000 px, 300 px items and a 20 px gap: 1020 / 320 = 3, and 3 * 300 + 2 *
        // 20 = 940 fits. A row always holds at least one item, even one wider than the container.
        int perRow = Math.max(1, (availableWidth(context, container) + hGap) / (itemWidth + hGap));
        LinearLayout row = null;
        for (int i = 0; i < views.size(); i++) {
            int column = i % perRow;
            if (column == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(gravity);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Any row after the container's first child gets the top gap, and that includes
                // children the container already held before this call.
                if (container.getChildCount() > 0) {
                    rowParams.topMargin = vGap;
                }
                container.addView(row, rowParams);
            }
            View view = views.get(i);
            // Callers may share one params object between all items, so each item gets its own
            // copy that carries its gap.
            ViewGroup.LayoutParams own = view.getLayoutParams();
            // Without params an item takes the given item width. With params only width and height
            // are kept, so margins the caller set are dropped.
            LinearLayout.LayoutParams params = own == null
                    ? new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(own.width, own.height);
            if (column > 0) {
                params.leftMargin = hGap;
            }
            // Each view must not already have a parent, or addView throws.
            row.addView(view, params);
        }
    }

    /**
     * The container's inner width once it has been laid out; before that the screen width less
     * the container's own padding and margins.
     */
    private static int availableWidth(Context context, LinearLayout container) {
        int width = container.getWidth();
        // getWidth is 0 before the first layout pass, for example when this is called from
        // onCreate.
        if (width <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                width -= mlp.leftMargin + mlp.rightMargin;
            }
        }
        // Padding is subtracted in both cases.
        return width - container.getPaddingLeft() - container.getPaddingRight();
    }
}
