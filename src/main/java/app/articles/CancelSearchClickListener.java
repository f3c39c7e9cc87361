/*
 * Clears the active search on LiveArticleListFragment when its cancel-search button is tapped.
 */
package app.articles;

import android.view.View;

class CancelSearchClickListener implements View.OnClickListener {

    final LiveArticleListFragment owner;

    CancelSearchClickListener(LiveArticleListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.cancelSearch();
    }
}
