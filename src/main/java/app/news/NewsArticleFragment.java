/*
 * A live article list whose request asks for ArticleType.NEWS articles ordered by
 * ArticleOrder.PUB_DATE. Each createRequest call builds a fresh ArticleRequest.
 */
package app.news;

import app.articles.LiveArticleListFragment;

import com.jallara.news.common.data.ArticleOrder;
import com.jallara.news.common.data.ArticleRequest;
import com.jallara.news.common.data.ArticleType;

public class NewsArticleFragment extends LiveArticleListFragment {

	public static NewsArticleFragment newInstance() {
		return new NewsArticleFragment();
	}

	@Override
	protected ArticleRequest createRequest() {
		final ArticleRequest params = new ArticleRequest(ArticleOrder.PUB_DATE);

		params.type = ArticleType.NEWS;
		return params;
	}
}
