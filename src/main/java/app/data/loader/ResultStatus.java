package app.data.loader;

/**
 * Outcome of a load. Only {@link #LOADED} carries data.
 */
public enum ResultStatus {
  /** The data was read from the cache or parsed from the server's answer. */
  LOADED,
  /** The server rejected the request (HTTP 400), e.g. for a wrong signature or request time. */
  BAD_REQUEST,
  /** The network checker reported no network, so no request was made. */
  NO_CONNECTION,
  /** The request failed or its answer could not be read, or there was no cached copy. */
  FAILED
}
