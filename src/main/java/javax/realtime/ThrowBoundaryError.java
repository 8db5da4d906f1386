package javax.realtime;

/**
 * Thrown in place of an exception that would otherwise leave the scoped memory area holding it.
 */
public class ThrowBoundaryError extends Error {

  /**
   * Throwable's own message cannot change after construction, and ScopedMemory sets it after
   * building this error through newInstance, so it is kept here.
   */
  private String message;

  public ThrowBoundaryError() {
    super() ;
  }

  void setMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
