package app.data.loader;

/**
 * Where a {@link Result} came from.
 */
public enum ResultSource {
  /** The copy cached on disk by an earlier live load. */
  CACHE,
  /** The answer of a request to the server, or the failure to get one. */
  LIVE
}
