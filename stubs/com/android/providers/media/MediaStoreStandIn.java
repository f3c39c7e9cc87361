// Stand-in for the device's media store (the "media" content provider), which Robolectric lacks.
// It keeps the two tables the app uses, external audio (content://media/external/audio/media[/ID])
// and album art (content://media/external/audio/albumart[/ALBUM_ID]), in an in-memory SQLite
// database with plain column names. Tests register it for the "media" authority
// (Robolectric.setupContentProvider(MediaStoreStandIn.class, "media")); the media scanner, which
// adds a file's row, is the test's to play.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                + " is_music INTEGER, is_podcast INTEGER)");
        db.execSQL("CREATE TABLE albumart (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER,"
                + " _data TEXT)");
        return true;
    }

    /** "media" or "albumart", from content://media/external/audio/TABLE[/ID]. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"audio".equals(path.get(1))
                || !Arrays.asList("media", "albumart").contains(path.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path.get(2);
    }

    /** The selection, narrowed to the row (or album) an ID at the end of the URI names. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        String row = ("media".equals(table(uri)) ? "_id" : "album_id") + " = ?";
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    /** The selection's arguments, followed by the ID at the end of the URI, if any. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(uri.getLastPathSegment());
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
