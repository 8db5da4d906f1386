/*
 * Unchecked exception type with a no-argument and a message constructor.
 */
package javax.realtime;

public class MemoryInUseException extends RuntimeException {

    public MemoryInUseException() {
        super();
    }

    public MemoryInUseException(String message) {
        super(message);
    }

}
