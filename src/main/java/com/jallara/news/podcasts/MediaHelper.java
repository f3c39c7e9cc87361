/*
 * Works with the device media store for downloaded podcast tracks. findTrackUri finds a track's
 * content URI by its file path, and findTrackUriWithRetry repeats that lookup while the media
 * scanner catches up. queryTracks reads track rows into PodcastRecord objects. updateMediaStore
 * rewrites a track's metadata and schedules AlbumArtTask, which calls updateAlbumArt one second
 * later on a Timer thread; updateAlbumArt replaces the album's art with the podcast image,
 * downloaded to a local file when needed. deleteMediaRow removes both the podcast file and its
 * media rows.
 */
package com.jallara.news.podcasts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.util.FileUtil;

import com.jallara.news.common.data.Podcast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MediaHelper {
  private static final String TAG = "MediaHelper";

  /**
   * Deletes the podcast's file first, then the media rows whose _data equals its absolute path,
   * and returns how many rows went. If the file can't be deleted, that is only logged and the row
   * delete still runs.
   */
  static int deleteMediaRow(Context context, Podcast podcast) {
    File file = PodcastFiles.getFileForPodcast(podcast);
    if (!file.delete()) {
      Log.e(TAG, "Cannot delete " + file);
    }

    String where = "_data=?";
    String[] whereArgs = new String[] { file.getAbsolutePath() };
    ContentResolver resolver = context.getContentResolver();
    return resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, whereArgs);
  }

  /**
   * Returns the URI of the first row whose _data exactly equals path, built by appending the row's
   * _id to EXTERNAL_CONTENT_URI (id 42 gives .../42). Returns null when nothing matches or the
   * resolver gives no cursor.
   */
  public static Uri findTrackUri(Context context, String path) {
    String[] projection = { MediaStore.Audio.Media._ID };
    String selection = "_data = ?";
    String[] selectionArgs = { path };
    Cursor cursor = null;
    Uri uri = null;

    try {
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          projection, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        if (!cursor.isAfterLast()) {
          int id = cursor.getInt(columnIndex);
          uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
      }
    } finally {
      // Closing in finally releases the cursor even when reading a row throws.
      if (cursor != null) {
        cursor.close();
      }
    }
    return uri;
  }

  /**
   * Sorted by title, and the list is empty when nothing matches.
   */
  static List<PodcastRecord> queryTracks(Context context,
      String selection, String[] selectionArgs) {
    // The list also stays empty when the resolver returns a null cursor.
    List<PodcastRecord> tracks = new ArrayList<>();
    // The column names here must match the getColumnIndex names below; rename both together.
    String[] projection = { "_id", "title", "artist", "album", "album_id", "_data" };
    Cursor cursor = null;
    try {
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          projection, selection, selectionArgs, "title ASC");

      if (cursor != null && cursor.moveToFirst()) {
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("title");
        int artistIndex = cursor.getColumnIndex("artist");
        int albumIndex = cursor.getColumnIndex("album");
        int albumIdIndex = cursor.getColumnIndex("album_id");
        int pathIndex = cursor.getColumnIndex("_data");
        while (!cursor.isAfterLast()) {
          PodcastRecord record = new PodcastRecord();
          record.id = cursor.getInt(idIndex);
          record.title = cursor.getString(titleIndex);
          record.artist = cursor.getString(artistIndex);
          record.album = cursor.getString(albumIndex);
          record.albumId = cursor.getInt(albumIdIndex);
          record.path = cursor.getString(pathIndex);
          tracks.add(record);
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return tracks;
  }

  /**
   * Sets display name and title to the podcast title, sets artist and album to its source, and
   * flags the row as both music and podcast. The capacity of 6 matches the six values put.
   */
  static void updateMediaStore(Context context, Podcast podcast, Uri trackUri) {
    ContentValues values = new ContentValues(6);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, podcast.getTitle());
    values.put(MediaStore.Audio.Media.ARTIST, podcast.getSource());
    values.put(MediaStore.Audio.Media.TITLE, podcast.getTitle());
    values.put(MediaStore.Audio.Media.ALBUM, podcast.getSource());
    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
    values.put(MediaStore.Audio.Media.IS_PODCAST, true);
    ContentResolver resolver = context.getContentResolver();
    int updated = resolver.update(trackUri, values, null, null);
    Log.v(TAG, updated + " MediaStore rows updated");

    // parseId reads the trailing numeric segment, which findTrackUri fills with the row's _id.
    long trackId = ContentUris.parseId(trackUri);

    // Each call makes its own Timer, and the task runs once after 1000 ms, then ends the Timer.
    Timer timer = new Timer();
    timer.schedule(new AlbumArtTask(context, trackId, podcast, timer), 1000);
  }

  /**
   * Tries up to 10 lookups with a 150 ms sleep after each miss, so the calling thread blocks for
   * at most about 1.5 s before null is returned. An interrupted sleep is logged, and the loop goes
   * on.
   */
  static Uri findTrackUriWithRetry(Context context, String path) {
    Uri result = null;
    for (int i = 0; i < 10; i++) {
      result = MediaHelper.findTrackUri(context, path);
      if (result != null) break;
      try {
        Thread.sleep(150);
      } catch (InterruptedException e) {
        Log.e(TAG, "Failed waiting for the media scanner", e);
      }
    }
    return result;
  }

  /**
   * Needs exactly one row for trackId; with zero or several matches, nothing is changed. Any
   * exception, including a download failure, is logged and swallowed, because this runs on a Timer
   * thread.
   */
  static void updateAlbumArt(Context context, long trackId, Podcast podcast) {
    try {
      Log.v(TAG, "Updating album art...");

      String selection = "_id = ?";
      String[] selectionArgs = { Long.toString(trackId) };
      List<PodcastRecord> tracks = queryTracks(context, selection, selectionArgs);
      if (tracks.size() != 1) {
        Log.w(TAG, "Can't find track with ID " + trackId);
        return;
      }
      PodcastRecord track = tracks.get(0);

      ContentResolver resolver = context.getContentResolver();
      Uri albumUri = Uri.parse("content://media/external/audio/albumart");

      // Drops any art row already stored for this album id, so the insert below supplies the new
      // one.
      resolver.delete(ContentUris.withAppendedId(albumUri,
          track.albumId), null, null);

      // An image file that already exists is reused, so a download happens only when it is
      // missing.
      File localFile = PodcastFiles.getPodcastFile(context, podcast);
      if (!localFile.exists()) {
        try {
          if (!downloadAlbumArt(context, podcast)) {
            Log.e(TAG, "Failed to download album art");
            return;
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to download album art", e);
          return;
        }
      }
      ContentValues values = new ContentValues();
      values.put("album_id", track.albumId);
      values.put(MediaStore.MediaColumns.DATA, localFile.getAbsolutePath());
      // Maps the album id to the local image path in the albumart table.
      Uri uri = resolver.insert(albumUri, values);

      Log.v(TAG, "Inserted album art " + localFile + " at " + uri);
    } catch (Exception e) {
      Log.e(TAG, "Failed to update album art", e);
    }
  }

  /**
   * Writes the image to the same file that updateAlbumArt checks, and returns FileUtil.download's
   * result. A malformed image URL throws MalformedURLException, which is an IOException.
   */
  static boolean downloadAlbumArt(Context context, Podcast podcast) throws IOException {
    File localFile = PodcastFiles.getPodcastFile(context, podcast);
    URL url = new URL(podcast.getImageUrl());
    return FileUtil.download(url, localFile, null);
  }
}
