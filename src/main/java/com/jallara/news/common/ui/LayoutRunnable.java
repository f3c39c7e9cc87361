/*
 * Posted from onCreateView so that setupLayout runs later on the UI thread, once the root view has
 * a measured width.
 */
package com.jallara.news.common.ui;

import android.view.View;

class LayoutRunnable implements Runnable {
    final ContentListFragment fragment;
    final View view;

    LayoutRunnable(ContentListFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        fragment.setupLayout(view);
    }

}
