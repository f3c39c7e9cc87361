/*
 * Bridges the swipe-to-refresh gesture to the fragment: each pull calls setLoading(true), and the
 * subclass's implementation decides what loading does.
 */
package com.jallara.news.common.ui;

import android.support.v4.widget.SwipeRefreshLayout;

class ContentRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ContentListFragment fragment;

    ContentRefreshListener(ContentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.setLoading(true);
    }

}
