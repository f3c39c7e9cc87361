/*
 * Forwards a popup menu choice for one live-list item to LiveArticleListFragment.onItemAction,
 * which handles favorites and read-later and passes any other id to its superclass.
 */
package app.articles;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.jallara.news.common.data.GenericContent;

class LiveArticleMenuListener implements PopupMenu.OnMenuItemClickListener {

    final LiveArticleListFragment owner;
    final GenericContent content;

    LiveArticleMenuListener(LiveArticleListFragment owner,
                                   GenericContent content) {
        this.owner = owner;
        this.content = content;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return owner.onItemAction(item.getItemId(), content);
    }
}
