package javax.realtime;

/**
 * This exception is thrown if an attempt is made to use a duplicate
 * name for a happening event filter.
 *
 */
public class DuplicateFilterException extends Exception {

    /**
     * No message, so getMessage() returns null.
     */
    public DuplicateFilterException() {
    }

    public DuplicateFilterException(String s) {
        super(s);
    }

}
