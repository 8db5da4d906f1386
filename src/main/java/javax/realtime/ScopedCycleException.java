/*
 * Unchecked exception type with a default constructor and a message constructor.
 */
package javax.realtime;

public class ScopedCycleException extends RuntimeException {
    public ScopedCycleException() {
        super();
    }


    public ScopedCycleException(String message) {
        super(message);
    }
}
