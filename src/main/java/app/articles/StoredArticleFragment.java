/*
 * Shows articles read from local storage, optionally narrowed by a search query. Each load builds
 * a fresh ArticleTable through createSource, reads and filters it on a LoadArticlesThread, then
 * posts a DeferredRefreshRunnable wrapping that thread to the main looper. On the main thread,
 * deliver stops the refresh indicator and either passes the list to setItems or shows a failure
 * toast. setItems then chooses between the list, the no-items view and the no-search view.
 * onViewCreated, setQuery and reload each start a load through setLoading. The worker thread reads
 * contentQuery, which setQuery writes on the calling thread.
 */
package app.articles;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jallara.news.R;
import com.jallara.news.common.data.Article;
import com.jallara.news.common.data.ContentQuery;
import com.jallara.news.common.data.GenericContent;

import app.store.ArticleDatabase.ArticleTable;

import java.util.ArrayList;

/*
 Base class for article screens based on local storage
 */
public abstract class StoredArticleFragment extends ArticleListBaseFragment {
    /*
     Loads the stored articles off the main thread
     */
    class LoadArticlesThread extends Thread {

        private final ArticleTable source;
        private final Context appContext;
        /**
         * Holds the filtered result once run succeeds and stays null if reading or filtering
         * throws.
         */
        private ArrayList<Article> articles = null;
        /**
         * Set by run on failure, and deliver checks it to choose between setItems and the toast.
         */
        private Exception error;

        LoadArticlesThread(ArticleTable source) {
            this.source = source;
            // The context is captured in the constructor, on the thread that creates the loader,
            // because getContext may be null by the time the result arrives; a null here means a
            // failure shows no toast.
            this.appContext = getContext()!=null ? getContext().getApplicationContext() : null;
        }

        /*
         Hands the loaded articles, or the failure, to the fragment on the main thread.
         */
        final void deliver() {
            // Bail if no longer attached to the parent activity
            if (!isAdded()) {
                return;
            }
            // The refresh indicator is stopped on both success and failure.
            refreshLayout.setRefreshing(false);
            if (error==null) {
                setItems(articles);
            } else if (appContext!=null){
                Toast.makeText(appContext, R.string.toast_article_storage_failure, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void run() {
            try {
                // The query is read at the moment the worker runs, so a query set after this point
                // only applies to the next load.
                articles = filterArticles(source.getArticles());
            } catch (Exception ex) {
                // Catching every exception here lets the result post below still happen after a
                // failure.
                error = ex;
                Log.e("StoredArticleFragment", "Failed to load articles from DB", ex);
            }
            // Deliver the result via a message post on the main looper
            new Handler(Looper.getMainLooper()).post(new DeferredRefreshRunnable(this));
        }
    }
    /*
     View shown if there are no items in the list
     */
    private View noItemsView;
    /*
     View shown if the active search query results in no items
     */
    private View noSearchView;
    /*
     Search query used to filter the articles
     */
    private ContentQuery contentQuery;

    /**
     * Keeps articles for which contentQuery.matches accepts the title or the source, and returns
     * the input list itself when there is no query. An empty input gives an empty result; a null
     * input with a query set throws, and run reports that as a failure.
     */
    private ArrayList<Article> filterArticles(ArrayList<Article> articles) {
        if (contentQuery!=null) {
            ArrayList<Article> filtered = new ArrayList<>();
            for(Article a : articles) {
                if (contentQuery.matches(a.getTitle()) || contentQuery.matches(a.getSource())) {
                    filtered.add(a);
                }
            }
            return filtered;
        } else {
            return articles;
        }
    }

    private void updateVisibility(boolean hasData) {
        if (hasData) {
            getListView().setVisibility(View.VISIBLE);
            if (noItemsView!=null) {
                noItemsView.setVisibility(View.INVISIBLE);
            }
            if (noSearchView!=null) {
                noSearchView.setVisibility(View.INVISIBLE);
            }
        } else {
            getListView().setVisibility(View.INVISIBLE);
            // With a query active, an empty result shows the no-search view instead of the
            // no-items view.
            boolean hasSearch = contentQuery != null;
            if (noItemsView!=null) {
                noItemsView.setVisibility(hasSearch ? View.INVISIBLE: View.VISIBLE);
            }
            if (noSearchView!=null) {
                noSearchView.setVisibility(hasSearch ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The first load starts once the view exists; setLoading ignores its argument.
        setLoading(false);
    }

    @Override
    protected void showItemMenu(View menuTarget, GenericContent item) {
        PopupMenu popupMenu = new PopupMenu(getContext(), menuTarget);
        popupMenu.setOnMenuItemClickListener(new ArticleMenuListener(this, item));
        // The menu resource comes from the subclass through getMenuId.
        popupMenu.getMenuInflater().inflate(getMenuId(), popupMenu.getMenu());
        popupMenu.show();
    }

    @Override
    protected void setQuery(ContentQuery query) {
        // The query is stored before the load starts so the new thread filters by it; null turns
        // filtering off.
        this.contentQuery = query;
        setLoading(false);
    }

    @Override
    public void setItems(ArrayList<?> items) {
        super.setItems(items);
        // A null list and an empty list both count as having no data.
        boolean hasData = (items!=null && items.size()>0);
        updateVisibility(hasData);
    }

    /*
     Clears the search and reloads the stored articles
     */
    void reload() {
        setQuery(null);
    }

    protected abstract ArticleTable createSource();

    @Override
    public void setLoading(boolean forceRefresh) {
        // Every call starts a new thread, so overlapping loads each post a result and the one
        // delivered last sets the items.
        new LoadArticlesThread(createSource()).start();
    }

    protected abstract int getMenuId();

    @Override
    protected int getLayoutId() {
        // onCreateView looks up the empty-state views and the cancel-search control in this layout
        // and tolerates any that are missing.
        return R.layout.stored_article_list_fragment;
    }

    /**
     * Initialize views to be bound to data
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v!=null) {
            noItemsView = v.findViewById(R.id.no_items);
            noSearchView = v.findViewById(R.id.no_search_results);
            View clearSearch = v.findViewById(R.id.action_cancel_search);
            if (clearSearch!=null) {
                clearSearch.setOnClickListener(new ReloadClickListener(this));
            }
        }
        return v;
    }
}
