/*
 * Opens DiagnosticsActivity from a live article list, building the intent from the fragment's
 * context and starting it through the fragment.
 */
package app.articles;

import android.content.Intent;
import android.view.View;

import com.jallara.news.diagnostics.DiagnosticsActivity;

class TroubleshootClickListener implements View.OnClickListener {

    final LiveArticleListFragment owner;

    TroubleshootClickListener(LiveArticleListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(owner.getContext(), DiagnosticsActivity.class);
        owner.startActivity(intent);
    }
}
