/*
 * Gives the read-later table its own database helper for the given context.
 */
package app.store;

import android.content.Context;

public class ReadLaterStore extends ArticleDatabase.ReadLaterTable {

  public ReadLaterStore(Context context) {
    super(new ArticleDatabase(context));
  }
}
