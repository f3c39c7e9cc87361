package app.data.loader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.net.NetworkChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads data for a request from a disk cache and from the server, on a background thread, and
 * hands the results to a callback on the main thread.
 *
 * @param <Request> the request type, turned into a URL and a cache file name
 * @param <Data> the parsed data type
 */
public abstract class DataLoader<Request, Data> {
  private static final String TAG = "DataLoader";

  /** Runs the cache reads and requests; daemon threads, so they never keep the process alive. */
  private static final ExecutorService executor = Executors.newCachedThreadPool(
      new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, "DataLoader");
          thread.setDaemon(true);
          return thread;
        }
      });

  private NetworkChecker cacheValidator;

  /** Parses the data from the server's answer or from the cached copy. */
  protected abstract Data parse(Reader reader);

  /** Returns the cache file path for the request, or null if it is not cached. */
  protected abstract String buildCacheFile(Request request);

  /** Returns the URL that answers the request. */
  protected abstract String buildUrl(Request request);

  /**
   * Sets the checker asked before a live request; without network the live result comes at once,
   * without data. Null makes every load try the network.
   */
  public void setCacheValidator(NetworkChecker checker) {
    cacheValidator = checker;
  }

  /**
   * Loads the data for a request. The cached copy, if there is one, comes first (source CACHE).
   * If there is none or it is older than maxAgeMs, a live result follows (source LIVE): LOADED
   * with the data, which is also written to the cache, BAD_REQUEST for an HTTP 400 answer, or
   * without data when there is no network or the request fails.
   *
   * @param maxAgeMs the oldest cached copy that spares a live request; 0 always requests
   */
  public void load(final Request request, final ResultCallback<Data> callback,
                   final long maxAgeMs) {
    // Asked here, on the caller's thread, as the checker may use system services.
    final boolean connected = cacheValidator == null || cacheValidator.isConnected();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        File cacheFile = getCacheFile(request);
        long age = Long.MAX_VALUE;
        if (cacheFile != null && cacheFile.isFile()) {
          Data cached = readCache(cacheFile);
          if (cached != null) {
            age = System.currentTimeMillis() - cacheFile.lastModified();
            deliver(callback, new Result<>(ResultSource.CACHE, ResultStatus.LOADED, cached));
          }
        }

        if (maxAgeMs > 0 && age >= 0 && age < maxAgeMs) {
          return;
        }

        Result<Data> live;
        if (!connected) {
          live = new Result<>(ResultSource.LIVE, ResultStatus.NO_CONNECTION, null);
        } else {
          live = loadLive(request, cacheFile);
        }
        deliver(callback, live);
      }
    });
  }

  /**
   * Reads the cached copy for a request now, on the calling thread.
   *
   * @return a CACHE result, LOADED with the data, or FAILED with null data if there is no copy
   */
  public Result<Data> loadCached(Request request) {
    File cacheFile = getCacheFile(request);
    Data data = cacheFile != null && cacheFile.isFile() ? readCache(cacheFile) : null;
    return new Result<>(ResultSource.CACHE,
        data != null ? ResultStatus.LOADED : ResultStatus.FAILED, data);
  }

  private File getCacheFile(Request request) {
    String path = buildCacheFile(request);
    return path != null ? new File(path) : null;
  }

  /** Returns the parsed cached copy, or null if it cannot be read. */
  private Data readCache(File cacheFile) {
    try (Reader reader = new InputStreamReader(new FileInputStream(cacheFile),
        StandardCharsets.UTF_8)) {
      return parse(reader);
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "Failed to read cached " + cacheFile, e);
      return null;
    }
  }

  /** Requests the data from the server and caches a good answer. */
  private Result<Data> loadLive(Request request, File cacheFile) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(buildUrl(request)).openConnection();
      connection.setRequestMethod("GET");
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
        return new Result<>(ResultSource.LIVE, ResultStatus.BAD_REQUEST, null);
      }
      if (status != HttpURLConnection.HTTP_OK) {
        Log.w(TAG, "Request failed with HTTP " + status);
        return new Result<>(ResultSource.LIVE, ResultStatus.FAILED, null);
      }

      byte[] body;
      try (InputStream in = connection.getInputStream()) {
        body = readAll(in);
      }
      Data data = parse(new InputStreamReader(new ByteArrayInputStream(body),
          StandardCharsets.UTF_8));
      if (data == null) {
        return new Result<>(ResultSource.LIVE, ResultStatus.FAILED, null);
      }
      if (cacheFile != null) {
        writeCache(cacheFile, body);
      }
      return new Result<>(ResultSource.LIVE, ResultStatus.LOADED, data);
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "Request failed", e);
      return new Result<>(ResultSource.LIVE, ResultStatus.FAILED, null);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static void writeCache(File cacheFile, byte[] body) {
    File dir = cacheFile.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      Log.e(TAG, "Failed to create directory " + dir);
    }
    try (OutputStream out = new FileOutputStream(cacheFile)) {
      out.write(body);
    } catch (IOException e) {
      Log.e(TAG, "Failed to write " + cacheFile, e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private void deliver(final ResultCallback<Data> callback, final Result<Data> result) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onResult(result);
      }
    });
  }
}
