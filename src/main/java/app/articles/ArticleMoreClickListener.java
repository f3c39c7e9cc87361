/*
 * Forwards a tap on a row's more button to that row's holder, which opens the menu for the article
 * it currently holds.
 */
package app.articles;

import android.view.View;

class ArticleMoreClickListener implements View.OnClickListener {

    final ArticleListBaseFragment.ArticleViewHolder holder;
    final ArticleListBaseFragment fragment;

    ArticleMoreClickListener(ArticleListBaseFragment.ArticleViewHolder holder,
                             ArticleListBaseFragment fragment) {
        this.holder = holder;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        holder.onMoreClicked(v);
    }
}
