package javax.realtime;

/**
 * <code>UnsupportedPhysicalMemoryException</code> is thrown when the
 * requested physical memory is unsupported.
 */
public class UnsupportedPhysicalMemoryException extends RuntimeException {
  /**
   * Constructs an <code>UnsupportedPhysicalMemoryException</code> object with no 
   * associated detail message
   */
  public UnsupportedPhysicalMemoryException() {
    // No detail message, so getMessage() returns null.
    super();
  }

  /**
   * Constructs an <code>UnsupportedPhysicalMemoryException</code>
   * with the
   * specified detail message. A detail message is a <code>String</code> that
   * describes this particular exception.
   *
   * @param message     the detailed message string of this <code>Exception</code>
   */
  public UnsupportedPhysicalMemoryException(String message) {
    // getMessage() returns the message unchanged; a null message is kept.
    super(message);
  }
}
