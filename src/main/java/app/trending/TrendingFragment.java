package app.trending;

import app.articles.LiveArticleListFragment;

import com.jallara.news.common.data.ArticleOrder;
import com.jallara.news.common.data.ArticleRequest;

/**
 * Live list that requests articles of every type ordered by SCORE.
 */
public class TrendingFragment extends LiveArticleListFragment {

	public static TrendingFragment newInstance() {
		return new TrendingFragment();
	}

	@Override
	protected ArticleRequest createRequest() {
		return new ArticleRequest(ArticleOrder.SCORE);
	}
}
