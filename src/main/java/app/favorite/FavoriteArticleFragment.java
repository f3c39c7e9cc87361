/*
 * A stored-article list fragment backed by a FavoritesStore table and shown with the
 * favorite_article menu. Only the source table and the menu differ from its base class.
 */
package app.favorite;

import app.articles.StoredArticleFragment;
import app.store.ArticleDatabase;
import app.store.FavoritesStore;

import com.jallara.news.R;

public class FavoriteArticleFragment extends StoredArticleFragment {

	public static FavoriteArticleFragment newInstance() {
		return new FavoriteArticleFragment();
	}

	@Override
	protected ArticleDatabase.ArticleTable createSource() {
		return new FavoritesStore(getContext());
	}

	@Override
	protected int getMenuId() {
		return R.menu.favorite_article;
	}
}
