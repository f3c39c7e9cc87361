/*
 * A stored-article list fragment backed by a ReadLaterStore table and shown with the
 * read_later_article menu. Each createSource call builds a new store from the current context.
 */
package app.readlater;

import app.articles.StoredArticleFragment;
import app.store.ArticleDatabase;
import app.store.ReadLaterStore;

import com.jallara.news.R;

public class ReadLaterArticleFragment extends StoredArticleFragment {

	public static ReadLaterArticleFragment newInstance() {
		return new ReadLaterArticleFragment();
	}

	@Override
	protected ArticleDatabase.ArticleTable createSource() {
		return new ReadLaterStore(getContext());
	}

	@Override
	protected int getMenuId() {
		return R.menu.read_later_article;
	}
}
