package javax.realtime;

/**
 * Thrown if an attempt is made to exceed a system resource limit, such as the number of timers.
 */
public class ResourceLimitError extends Error {

  public ResourceLimitError(String description) {
    super(description) ;
  }
}
