/*
 * A live article list for commentary: createRequest asks for ArticleType.COMMENTARY items ordered
 * by ArticleOrder.PUB_DATE.
 */
package app.feed;

import app.articles.LiveArticleListFragment;

import com.jallara.news.common.data.ArticleOrder;
import com.jallara.news.common.data.ArticleRequest;
import com.jallara.news.common.data.ArticleType;

public class CommentaryFragment extends LiveArticleListFragment {

    /**
     * Each call returns a new fragment with no arguments.
     */
    public static CommentaryFragment create() {
        return new CommentaryFragment();
    }

    @Override
    protected ArticleRequest createRequest() {
        ArticleRequest request = new ArticleRequest(ArticleOrder.PUB_DATE);
        request.type = ArticleType.COMMENTARY;
        return request;
    }
}
