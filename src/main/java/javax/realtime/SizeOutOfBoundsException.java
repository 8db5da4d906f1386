package javax.realtime;

/**
 * Unchecked, so callers are not required to declare or catch it.
 */
public class SizeOutOfBoundsException extends RuntimeException {

  /** 
   * <p> Construct an instance of <code>SizeOutOfBoundsException</code>.
   */
  public SizeOutOfBoundsException() {
  }

  /**
   *  <p> Construct a <code>SizeOutOfBoundsException</code> object
   *      with a printed message included.
   *
   *  @param s the message printed.
   */
  public SizeOutOfBoundsException(String s) {
      super(s);
  }

}
