/*
 * Unchecked exception type with a no-argument and a message constructor.
 */
package javax.realtime;

public class MemoryTypeConflictException extends RuntimeException {

    public MemoryTypeConflictException() {
        super();
    }

    public MemoryTypeConflictException(String message) {
        super(message);
    }

}
