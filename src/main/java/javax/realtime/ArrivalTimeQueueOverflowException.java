/*
 * Unchecked exception with an optional message, so callers can throw it without declaring it.
 */
package javax.realtime;

public class ArrivalTimeQueueOverflowException extends RuntimeException {

    public ArrivalTimeQueueOverflowException() {
    }

    public ArrivalTimeQueueOverflowException(String str) {
	super(str);
    }
}
