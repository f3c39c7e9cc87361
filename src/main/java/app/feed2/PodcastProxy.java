/*
 * Fetches podcast lists for an optional search query from the podcasts endpoint. It signs the
 * request parameters and parses the JSON reply with Gson into a PodcastList. A lazily created
 * shared instance is used, and cache paths exist only once setCacheDirectory has supplied a
 * directory.
 */
package app.feed2;

import android.util.Log;

import app.data.loader.AuthHelper;
import app.data.loader.DataLoader;

import com.google.gson.Gson;
import com.jallara.news.common.data.PodcastList;
import com.jallara.news.common.data.PodcastRequest;

import java.io.File;
import java.io.Reader;
import java.security.InvalidKeyException;
import java.util.Map;

public class PodcastProxy extends DataLoader<PodcastRequest, PodcastList> {
  private File cacheDir;
  private static PodcastProxy instance;

  private PodcastProxy() {
  }

  public synchronized static PodcastProxy getInstance() {
    if (instance == null) {
      instance = new PodcastProxy();
    }
    return instance;
  }

  @Override
  protected PodcastList parse(Reader reader) {
    Gson gson = new Gson();
    return gson.fromJson(reader, PodcastList.class);
  }

  @Override
  protected String buildCacheFile(PodcastRequest req) {
    if (cacheDir != null) {
      // Only the query separates cache entries. No query maps to <cacheDir>/podcasts/_.json;
      // otherwise the file is named after the query's hashCode.
      return new File(cacheDir, "podcasts/" +
          (req.query == null ? "_" : req.query.hashCode()) +
          ".json").toString();
    }
    return null;
  }

  public void setCacheDirectory(File d) {
    cacheDir = d;
  }

  @Override
  protected String buildUrl(PodcastRequest req) {
    // Set up parameters.
    Map<String, String> params = AuthHelper.newRequestParams();
    if (req.query != null) {
      params.put("q", req.query);
    }

    // Sign parameters
    try {
      AuthHelper.addSignature(params);
    } catch (InvalidKeyException e) {
      // A signing failure is only logged, and the URL is still built from whatever parameters the
      // map holds.
      Log.e("PodcastProxy", "Failed to sign parameters", e);
    }
    return "http://news-api.example/api/podcasts/?" + AuthHelper.toQueryString(params);
  }
}
