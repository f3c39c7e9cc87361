/*
 * Applies one article load result to LiveArticleListFragment. It filters the result by the current
 * query, updates the LoadState for that request, and then refreshes the views. Only a LOADED
 * result replaces the list; BAD_REQUEST shows a toast; any other status only updates the views.
 */
package app.articles;

import app.data.loader.Result;
import app.data.loader.ResultCallback;
import app.data.loader.ResultStatus;

import com.jallara.news.common.data.Article;
import com.jallara.news.common.data.ArticleList;

import java.util.ArrayList;

class ArticleLoadCallback implements ResultCallback<ArticleList> {

    final LiveArticleListFragment owner;
    final LiveArticleListFragment.LoadState state;

    ArticleLoadCallback(LiveArticleListFragment owner,
                        LiveArticleListFragment.LoadState state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void onResult(Result<ArticleList> result) {
        // Null when the result carries no data; the next check skips that case.
        ArrayList<Article> results = owner.filterArticles(result.source, result
                .data);
        // The source is recorded even for an empty result, so updateViews can still stop the
        // spinner and show the empty views after a live answer.
        state.source = result.source;
        // A null or empty result leaves itemCount at its earlier value, unless it is LOADED and so
        // replaces the items shown.
        if (results != null && (results.size() > 0 || result.status == ResultStatus.LOADED)) {
            state.itemCount = results.size();
        }

        if (result.status == ResultStatus.LOADED) {
            owner.setItems(results);
        } else if (result.status == ResultStatus.BAD_REQUEST) {
            owner.showBadRequestToast();
        }
        owner.updateViews(state);
    }
}
