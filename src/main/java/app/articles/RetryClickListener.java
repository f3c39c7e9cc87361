/*
 * Retries a live list load as a forced refresh, which asks the proxy for a max age of 0.
 */
package app.articles;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final LiveArticleListFragment owner;

    RetryClickListener(LiveArticleListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setLoading(true);
    }
}
