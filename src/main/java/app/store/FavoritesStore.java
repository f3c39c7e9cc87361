/*
 * Gives the favorites table its own database helper for the given context.
 */
package app.store;

import android.content.Context;

public class FavoritesStore extends ArticleDatabase.FavoritesTable {
  public FavoritesStore(Context context) {
    super(new ArticleDatabase(context));
  }
}
