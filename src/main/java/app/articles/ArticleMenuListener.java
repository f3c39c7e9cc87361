/*
 * Forwards a popup menu choice for one content item to StoredArticleFragment.onItemAction and
 * returns whether that call handled it.
 */
package app.articles;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.jallara.news.common.data.GenericContent;

class ArticleMenuListener implements PopupMenu.OnMenuItemClickListener {

    final StoredArticleFragment owner;
    final GenericContent content;

    ArticleMenuListener(StoredArticleFragment owner, GenericContent content) {
        this.owner = owner;
        this.content = content;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return owner.onItemAction(item.getItemId(), content);
    }
}
