package app.data.loader;

/**
 * Receives the results of {@link DataLoader#load}, on the main thread.
 */
public interface ResultCallback<T> {

  /**
   * Called with the cached result, if there is one, and then with the live result, if one was
   * needed.
   */
  void onResult(Result<T> result);
}
