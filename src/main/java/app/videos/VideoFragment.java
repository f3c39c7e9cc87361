/*
 * Supplies the request for the video list: newest first by publication date, narrowed to the VIDEO
 * type.
 */
package app.videos;

import app.articles.LiveArticleListFragment;

import com.jallara.news.common.data.ArticleOrder;
import com.jallara.news.common.data.ArticleRequest;
import com.jallara.news.common.data.ArticleType;

/**
 * Live list that requests VIDEO articles ordered by PUB_DATE.
 */
public class VideoFragment extends LiveArticleListFragment {

	public static VideoFragment newInstance() {
		return new VideoFragment();
	}

	@Override
	protected ArticleRequest createRequest() {
		// A new request is built on every call. It is constructed with the order alone, so the
		// type is set afterwards.
		final ArticleRequest params = new ArticleRequest(ArticleOrder.PUB_DATE);

		params.type = ArticleType.VIDEO;
		return params;
	}
}
