package app.data.loader;

/**
 * One answer of a {@link DataLoader}: its source, its status and the data, which is null unless
 * the status is {@link ResultStatus#LOADED}.
 */
public class Result<T> {
  public final ResultSource source;
  public final ResultStatus status;
  public final T data;

  Result(ResultSource source, ResultStatus status, T data) {
    this.source = source;
    this.status = status;
    this.data = data;
  }
}
