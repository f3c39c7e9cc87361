/*
 * Fetches article lists from the articles endpoint using signed query strings, and parses the JSON
 * reply with Gson into an ArticleList. It names one cache file per combination of type, order and
 * query. The single shared instance is created lazily, and buildCacheFile yields a path only after
 * setCacheDirectory has supplied a directory.
 */
package app.feed2;

import android.util.Log;

import app.data.loader.AuthHelper;
import app.data.loader.DataLoader;

import com.google.gson.Gson;
import com.jallara.news.common.data.ArticleList;
import com.jallara.news.common.data.ArticleRequest;

import java.io.File;
import java.io.Reader;
import java.security.InvalidKeyException;
import java.util.Map;

public class ArticleProxy extends DataLoader<ArticleRequest, ArticleList> {
  private File cacheDir;
  private static ArticleProxy instance;

  private ArticleProxy() {
  }

  public synchronized static ArticleProxy getInstance() {
    if (instance == null) {
      instance = new ArticleProxy();
    }
    return instance;
  }

  @Override
  protected ArticleList parse(Reader reader) {
    Gson gson = new Gson();
    return gson.fromJson(reader, ArticleList.class);
  }

  @Override
  protected String buildCacheFile(ArticleRequest req) {
    if (cacheDir != null) {
      // With no type and no query the path is <cacheDir>/articles/ALL/<order>/_.json. A query
      // contributes its hashCode instead of its text, which keeps arbitrary query characters out
      // of the file name.
      return new File(cacheDir, "articles/" +
          (req.type == null ? "ALL" : req.type) + "/" +
          req.order + "/" +
          (req.query == null ? "_" : req.query.hashCode()) +
          ".json").toString();
    }
    return null;
  }

  public void setCacheDirectory(File d) {
    cacheDir = d;
  }

  @Override
  protected String buildUrl(ArticleRequest req) {
    // Set up parameters.
    Map<String, String> params = AuthHelper.newRequestParams();
    // Order is dereferenced here, so it must be non-null; type and query are optional and are left
    // out of the map when null.
    params.put("o", req.order.toString());
    if (req.type != null) {
      params.put("t", req.type.toString());
    }
    if (req.query != null) {
      params.put("q", req.query);
    }

    // Sign parameters
    try {
      AuthHelper.addSignature(params);
    } catch (InvalidKeyException e) {
      // A signing failure is only logged, and the URL is still built from whatever parameters the
      // map holds.
      Log.e("ArticleProxy", "Failed to sign parameters", e);
    }
    return "http://news-api.example/api/articles/?" + AuthHelper.toQueryString(params);
  }
}
