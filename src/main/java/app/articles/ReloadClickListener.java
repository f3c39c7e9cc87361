/*
 * Calls reload on the owning StoredArticleFragment when its button is tapped.
 */
package app.articles;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

    final StoredArticleFragment owner;

    ReloadClickListener(StoredArticleFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.reload();
    }
}
