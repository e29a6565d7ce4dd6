/*
 * The concrete list used in layouts; it adds only the two-argument constructor that inflation
 * calls, with ListView as the refreshable type.
 */
package com.litesuits.android.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The pull-to-refresh list as layouts declare it; it is its own refreshable ListView.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
