/*
 * Unchecked exception type with a no-argument and a message constructor.
 */
package javax.realtime;

public class OffsetOutOfBoundsException extends RuntimeException {

    public OffsetOutOfBoundsException() {
        super();
    }

    public OffsetOutOfBoundsException(String message) {
        super(message);
    }

}
