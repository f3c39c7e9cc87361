/*
 * Stores saved articles in a local SQLite database with two tables of identical layout, one for
 * read-later items and one for favorites. The helper creates both tables on first open.
 * ArticleTable binds a helper to one table name and offers listing, insert-or-replace and delete,
 * keyed by the article link. Each ArticleTable method opens the database, does its work and closes
 * it before returning.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.jallara.news.common.data.Article;

import java.util.ArrayList;

public class ArticleDatabase extends SQLiteOpenHelper {

  ArticleDatabase(Context context) {
    // Database name and schema version 1; null selects the default cursor factory.
    super(context, "RightNews", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    ReadLaterTable.createReadLaterTable(db);
    FavoritesTable.createFavoritesTable(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  public static abstract class ArticleTable {
    private final ArticleDatabase database;
    private final String tableName;

    /**
     * The table name given here must match one created in onCreate, and each subclass passes a
     * fixed name.
     */
    ArticleTable(ArticleDatabase articleDatabase, String tableName) {
      this.database = articleDatabase;
      this.tableName = tableName;
    }

    static void createTable(SQLiteDatabase db, String tableName) {
      // "if not exists" makes a repeat call harmless. Link is the primary key, so each article
      // link occupies at most one row.
      db.execSQL("create table if not exists "
          + tableName
          + " ("
          + "link text primary key, "
          + "title text, "
          + "source text, "
          + "pub_date integer, "
          + "image_url text, "
          + "is_news integer, "
          + "is_commentary integer, "
          + "is_video integer "
          + ");");
    }

    /**
     * Retrieves up to 1000 of the most recent articles from the database.
     *
     * @return list of articles, newest first
     */
    public ArrayList<Article> getArticles() {
      ArrayList<Article> articles = new ArrayList<>();

      String[] columns = new String[] {"link", "title", "source", "pub_date", "image_url",
                                      "is_news", "is_commentary", "is_video"};
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables(tableName);
      SQLiteDatabase db = database.getReadableDatabase();
      Cursor cursor =
          queryBuilder.query(db, columns, null, null, null, null, "pub_date desc",
              Integer.toString(1000));

      if (cursor != null) {
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop below
        // does not run and an empty list is returned.
        cursor.moveToFirst();
        int linkCol = cursor.getColumnIndex("link");
        int titleCol = cursor.getColumnIndex("title");
        int sourceCol = cursor.getColumnIndex("source");
        int pubDateCol = cursor.getColumnIndex("pub_date");
        int imageUrlCol = cursor.getColumnIndex("image_url");
        int isNewsCol = cursor.getColumnIndex("is_news");
        int isCommentaryCol = cursor.getColumnIndex("is_commentary");
        int isVideoCol = cursor.getColumnIndex("is_video");

        while (!cursor.isAfterLast()) {
          Article a = new Article();
          a.setLink(cursor.getString(linkCol));
          a.setTitle(cursor.getString(titleCol));
          a.setSource(cursor.getString(sourceCol));
          a.setPubDate(cursor.getLong(pubDateCol));
          a.setImageUrl(cursor.getString(imageUrlCol));
          // Flags are stored as integers, and only the value 1 reads back as true.
          a.isNews = cursor.getInt(isNewsCol) == 1;
          a.isCommentary = cursor.getInt(isCommentaryCol) == 1;
          a.isVideo = cursor.getInt(isVideoCol) == 1;
          articles.add(a);
          cursor.moveToNext();
        }
        cursor.close();
      }
      // The database is closed before returning, so each call reopens it.
      db.close();
      return articles;
    }

    /**
     * Adds or replaces one article in the table.
     *
     * @param a article to save
     */
    public void saveArticle(Article a) {
      ContentValues values = new ContentValues();
      values.put("link", a.getLink());
      values.put("title", a.getTitle());
      values.put("source", a.getSource());
      values.put("pub_date", a.getPubDate());
      values.put("image_url", a.getImageUrl());
      values.put("is_news", a.isNews ? 1 : 0);
      values.put("is_commentary", a.isCommentary ? 1 : 0);
      values.put("is_video", a.isVideo ? 1 : 0);

      SQLiteDatabase db = database.getWritableDatabase();
      try {

        // Replace removes any row with the same link and inserts the new values, so saving an
        // article twice keeps one row holding the latest fields.
        db.replace(tableName, null, values);
      } finally {
        db.close();
      }
    }

    public int deleteArticle(Article a) {
      SQLiteDatabase db = database.getWritableDatabase();
      try {
        // Returns the number of rows removed, which is 0 or 1 since link is the primary key.
        return db.delete(tableName, "link = ?", new String[] {a.getLink()});
      } finally {
        db.close();
      }
    }
  }

  static class ReadLaterTable extends ArticleTable {

    ReadLaterTable(ArticleDatabase articleDatabase) {
      super(articleDatabase, "ReadLater");
    }

    /**
     * Private, but reachable from onCreate because nested members are visible within the enclosing
     * class.
     */
    private static void createReadLaterTable(SQLiteDatabase db) {
      createTable(db, "ReadLater");
    }
  }

  static class FavoritesTable extends ArticleTable {
    FavoritesTable(ArticleDatabase database) {
      super(database, "Favorites");
    }

    private static void createFavoritesTable(SQLiteDatabase db) {
      createTable(db, "Favorites");
    }

  }

}
