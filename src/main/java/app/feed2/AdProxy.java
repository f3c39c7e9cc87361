/*
 * Loads the ad list as JSON through DataLoader, supplying a Gson parse step, a cache path and a
 * URL keyed by device maker. One lazily created instance is shared, and a cache path exists only
 * after setCacheDirectory has been called.
 */
package app.feed2;

import app.data.loader.DataLoader;

import com.google.gson.Gson;
import com.jallara.news.common.data.AdList;
import com.jallara.news.common.data.AdRequest;

import java.io.File;
import java.io.Reader;

public class AdProxy extends DataLoader<AdRequest, AdList> {
  private File cacheDir;
  private static AdProxy instance;

  private AdProxy() {
  }

  public synchronized static AdProxy getInstance() {
    if (instance == null) {
      instance = new AdProxy();
    }
    return instance;
  }

  @Override
  protected AdList parse(Reader reader) {
    Gson gson = new Gson();
    return gson.fromJson(reader, AdList.class);
  }

  @Override
  protected String buildCacheFile(AdRequest req) {
    if (cacheDir != null) {
      // All requests share this one file, as nothing from the request enters the path.
      return new File(cacheDir, "ads/1.json").toString();
    }
    return null;
  }

  public void setCacheDirectory(File d) {
    cacheDir = d;
  }

  @Override
  protected String buildUrl(AdRequest req) {
    String manf = req.deviceManufacturer;
    if (manf != null) {
      manf = manf.toLowerCase();
    }

    return "http://news-api.example/api/ads/?dmf=" + manf;
  }
}
