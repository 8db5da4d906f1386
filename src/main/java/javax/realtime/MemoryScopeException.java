/*
 * Unchecked exception type with a no-argument and a message constructor.
 */
package javax.realtime;

public class MemoryScopeException extends RuntimeException {

    public MemoryScopeException() {
        super();
    }

    public MemoryScopeException(String message) {
        super(message);
    }

}
