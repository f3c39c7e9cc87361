/*
 * Live article list that fetches articles through the shared ArticleProxy and updates the list,
 * no-connection and no-results views after each result. setLoading builds a request from the
 * subclass and passes it to the proxy with a new LoadState inside an ArticleLoadCallback. That
 * callback filters by the current query and then calls setItems and updateViews. With enhanced
 * search on, the search phrase goes to the server; otherwise the query filters results locally.
 * Changing or clearing the query, resuming, and retrying each start a new load.
 */
package app.articles;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.feed2.ArticleProxy;
import app.data.loader.ResultSource;
import app.net.ConnectivityChecker;

import com.jallara.news.R;
import com.jallara.news.common.data.Article;
import com.jallara.news.common.data.ArticleList;
import com.jallara.news.common.data.ArticleRequest;
import com.jallara.news.common.data.ContentQuery;
import com.jallara.news.common.data.GenericContent;
import com.jallara.news.settings.AppSettings;

import java.util.ArrayList;

public abstract class LiveArticleListFragment extends ArticleListBaseFragment {

    private ContentQuery query;
    private View noConnectionView;
    private View noResultsView;
    private boolean searchActive = false;

    /**
     * Filters the articles by the current query locally, unless the server
     * already did it for a live search result.
     */
    ArrayList<Article> filterArticles(ResultSource source,
                               ArticleList data) {
        // Null data gives null, not an empty list.
        ArrayList<Article> results = null;
        if (data != null) {
            // Trace: if searchActive is true, a LIVE result keeps every article, but a CACHE
            // result keeps only those whose title or source matches; if searchActive is false and
            // a query is set, every result is filtered.
            boolean filterLocally = query != null &&
                    (!searchActive || source == ResultSource.CACHE);
            if (filterLocally) {
                results = new ArrayList<>();
                for (Article article : data) {
                    if (query.matches(article.getTitle()) ||
                            query.matches(article.getSource())) {
                        results.add(article);
                    }
                }
            } else {
                results = data;
            }
        }
        return results;
    }

    /**
     * Created new for each load and shared by every result its callback receives: it holds the
     * latest source, the item count carried across results, and whether the load was forced.
     */
    static class LoadState {
        ResultSource source;
        int itemCount = 0;
        private boolean forceRefresh;

        private boolean isLive() {
            return source == ResultSource.LIVE;
        }

        private boolean hasItems() {
            return itemCount > 0;
        }
    }

    void updateViews(LoadState state) {
        // The spinner stops on a live result, or on a cached result that has items unless the load
        // was forced; a forced refresh over cached items keeps spinning until the live answer
        // arrives.
        if (state.isLive() || (state.hasItems() && !state.forceRefresh)) {
            refreshLayout.setRefreshing(false);
        }

        if (state.hasItems()) {
            getListView().setVisibility(View.VISIBLE);

            if (noConnectionView != null) {
                noConnectionView.setVisibility(View.INVISIBLE);
            }

            if (noResultsView != null) {
                noResultsView.setVisibility(View.INVISIBLE);
            }
        } else {
            getListView().setVisibility(View.INVISIBLE);
            // hasQuery picks the empty view: no-connection for an empty live result without a
            // query, no-results when a query matched nothing.
            final boolean hasQuery = query != null;

            if (noConnectionView != null && state.isLive()) {
                noConnectionView.setVisibility(hasQuery ? View.INVISIBLE : View.VISIBLE);
            }

            // With enhanced search on, no-results is only updated on a live result; with it off,
            // any result updates it.
            if (noResultsView != null && (!searchActive || state.isLive())) {
                noResultsView.setVisibility(hasQuery ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    final void showBadRequestToast() {
        // Skips the toast when the fragment is not attached, since a result can arrive after it
        // has left its activity.
        if (isAdded()) {
            Toast.makeText(getContext(), R.string.toast_bad_request, Toast.LENGTH_LONG)
                    .show();
        }
    }

    protected abstract ArticleRequest createRequest();

    @Override
    protected void showItemMenu(View anchor, GenericContent item) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.setOnMenuItemClickListener(new LiveArticleMenuListener(this, item));
        menu.getMenuInflater().inflate(R.menu.live_article, menu.getMenu());
        menu.show();
    }

    @Override
    protected void setQuery(ContentQuery query) {
        // A new or cleared query starts a load without forcing, so the next result is filtered
        // against it.
        this.query = query;
        setLoading(false);
    }

    /**
     * Clears the search and reloads the full list.
     */
    void cancelSearch() {
        setQuery(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_article_list_fragment;
    }

    @Override
    public void setLoading(boolean forceRefresh) {
        // The spinner is shown at the start of every load; updateViews turns it off.
        refreshLayout.setRefreshing(true);

        //fetch articles
        ArticleProxy articleLoader = ArticleProxy.getInstance();
        // The proxy is shared, so its cache directory and validator are set again on every load.
        articleLoader.setCacheDirectory(cacheDir);
        articleLoader.setCacheValidator(new ConnectivityChecker(getContext()));

        LoadState state = new LoadState();
        state.forceRefresh = forceRefresh;
        // A forced load asks for a max age of 0, so a cached copy of any age is too old.
        long maxAge = forceRefresh ? 0L : 300000L;

        ArticleRequest request = createRequest();

        // The phrase is sent only with enhanced search; a null query sets the request's phrase to
        // null.
        if (searchActive) {
            request.query = query != null ? query.getSearchPhrase() : null;
        }

        articleLoader.load(request, new ArticleLoadCallback(this, state), maxAge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Read each time the view is created, so a settings change takes effect when the view is
        // rebuilt.
        searchActive = AppSettings.isEnhancedSearch(getContext());

        // Each of these views is optional; any id missing from the layout is skipped.
        if (view != null) {
            noConnectionView = view.findViewById(R.id.no_connection);
            noResultsView = view.findViewById(R.id.no_search_results);

            View retry = view.findViewById(R.id.action_retry);
            if (retry != null) {
                retry.setOnClickListener(new RetryClickListener(this));
            }

            View troubleshoot = view.findViewById(R.id.action_troubleshoot);
            if (troubleshoot != null) {
                troubleshoot.setOnClickListener(new TroubleshootClickListener(this));
            }

            View cancelSearch = view.findViewById(R.id.action_cancel_search);
            if (cancelSearch != null) {
                cancelSearch.setOnClickListener(new CancelSearchClickListener(this));
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a load without forcing.
        setLoading(false);
    }
}
