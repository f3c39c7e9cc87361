package app.feed2;

import android.util.Log;

import app.data.loader.AuthHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.util.HashSet;
import java.util.Map;

/**
 * Downloads the script whitelist, one entry per line, and caches it on disk.
 */
public class ScriptWhitelist {

  /** Root location for caching things on disk. */
  private final File cacheDir;

  /** @param cacheDir root cache directory, may be null to disable caching */
  public ScriptWhitelist(File cacheDir) {
    this.cacheDir = cacheDir;
  }

  /** Returns the signed URL of the script whitelist. */
  private static String buildUrl() {
    Map<String, String> params = AuthHelper.newRequestParams();
    try {
      AuthHelper.addSignature(params);
    } catch (InvalidKeyException e) {
      Log.e("ScriptWhitelistProxy", "Failed to sign parameters", e);
    }
    return "http://news-api.example/api/script-whitelist/?" + AuthHelper.toQueryString(params);
  }

  /** Path to whitelist file in local cached disk, or null if there is no cache directory. */
  public File getWhitelistFile() {
    return cacheDir != null ? new File(cacheDir, "script-whitelist/_.txt") : null;
  }

  /** Returns the last modified time for the cached whitelist, or 0 if it is not there. */
  public long getLastModified() {
    File whitelistFile = getWhitelistFile();
    if (whitelistFile == null) { return 0l; }
    if (!whitelistFile.exists()) { return 0l; }
    return whitelistFile.lastModified();
  }

  /**
   * Loads the cached whitelist from disk.
   *
   * @return the cached entries, empty if there is no cached file
   */
  public HashSet<String> readCachedWhitelist() throws IOException {
    HashSet<String> whitelist = new HashSet<>();
    File whitelistFile = getWhitelistFile();
    if (whitelistFile == null) { return whitelist; }
    if (!whitelistFile.exists()) { return whitelist; }

    BufferedReader reader =
        new BufferedReader(new FileReader(getWhitelistFile()));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        whitelist.add(line);
      }
    } finally {
      reader.close();
    }

    return whitelist;
  }


  /**
   * Loads the whitelist from the web, writing it to the local file
   * cache if possible.
   *
   * @return the downloaded entries
   */
  public HashSet<String> fetchWhitelist() throws IOException {
    HashSet<String> whitelist = new HashSet<>();

    HttpURLConnection connection =
        (HttpURLConnection)new URL(ScriptWhitelist.buildUrl()).openConnection();
    connection.setRequestMethod("GET");
    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    String line;

    FileWriter cacheWriter = null;
    File whitelistFile = getWhitelistFile();
    try {
      // Set up local cache output.
      if (whitelistFile != null) {
        File dir = whitelistFile.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
          Log.e("ScriptWhitelistProxy", "Failed to create directory " + dir);
        }
        cacheWriter = new FileWriter(whitelistFile);
      }

      // Read from web and write to disk as we go
      while ((line = reader.readLine()) != null) {
        whitelist.add(line);
        if (cacheWriter != null) {
          cacheWriter.write(line + "\n");
        }
      }
    } catch (IOException e) {
      // A download cut short leaves no partial whitelist in the cache.
      if (cacheWriter != null) {
        whitelistFile.delete();
      }
      throw e;
    } finally {
      connection.disconnect();
      if (cacheWriter != null) {
        cacheWriter.flush();
        cacheWriter.close();
      }
    }

    return whitelist;
  }
}
