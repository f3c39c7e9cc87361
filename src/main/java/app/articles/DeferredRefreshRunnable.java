/*
 * When run, calls deliver on the StoredArticleFragment.LoadArticlesThread it was built with.
 */
package app.articles;

class DeferredRefreshRunnable implements Runnable {

    final StoredArticleFragment.LoadArticlesThread owner;

    DeferredRefreshRunnable(StoredArticleFragment.LoadArticlesThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.deliver();
    }
}
