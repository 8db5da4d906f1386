package javax.realtime;

/**
 * Thrown when a happening is not known.
 *
 * See <code>AsyncEvent.bindTo</code>
 */
public class UnknownHappeningException extends RuntimeException {
  /**
   * Constructs an <code>UnknownHappeningException</code> with no 
   * associated detail message.
   */
  public UnknownHappeningException()
  {
    // The detail message stays null.
    super();
  }

  /**
   * Constructs an <code>UnknownHappeningException</code> with
   * the specified detail message. A detail message is a String 
   * that describes this particular exception.
   *
   * @param description the detailed message string of this Exception
   */
  public UnknownHappeningException(String description)
  {
    // The description is what getMessage() returns; null is allowed.
    super(description);
  }
}
