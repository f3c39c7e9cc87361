/*
 * Forwards search box text to the fragment's handleQuery. While the user types, isSubmitted is
 * false, so only clearing the box takes effect. Submitting applies the query and returns true to
 * mark the event as handled.
 */
package com.jallara.news.common.ui;

import android.support.v7.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final ContentListFragment fragment;

    SearchQueryListener(ContentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        fragment.handleQuery(query, false);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        fragment.handleQuery(query, true);
        return true;
    }

}
