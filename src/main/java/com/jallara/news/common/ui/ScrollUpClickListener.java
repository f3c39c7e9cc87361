/*
 * Smoothly scrolls the fragment's list back to the first item when the scroll-up button is tapped.
 */
package com.jallara.news.common.ui;

import android.view.View;

class ScrollUpClickListener implements View.OnClickListener {
    final ContentListFragment fragment;

    ScrollUpClickListener(ContentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.recyclerView.smoothScrollToPosition(0);
    }

}
