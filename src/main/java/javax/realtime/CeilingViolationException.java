package javax.realtime;

/**
 *
 * This exception is thrown when an application attempts to set the effective
 * priority of a thread to a value that is greater than the current effective
 * ceiling priority of the priority ceiling emulation monitor.
 */
public class CeilingViolationException extends IllegalThreadStateException {

    /**
     * Both values stay 0 when a constructor without p and c is used.
     */
    private int callerPriority;
    private int ceiling;

    /**
     * Default no-arg constructor.
     */
    CeilingViolationException() {
    }

    /**
     * Constructor with message string.
     * @param s message string
     */
    CeilingViolationException(String s) {
        super(s);
    }
    /**
     * Constructor with priority and ceiling
     * @param p priority
     * @param c ceiling
     */
    CeilingViolationException(int p, int c) {
        // This form leaves the message null.
        callerPriority = p;
        ceiling = c;
    }

    /**
     * Constructor with message string, priority and ceiling
     * @param s message string
     * @param p priority
     * @param c ceiling
     */
    CeilingViolationException(String s, int p, int c) {
        super(s);
        callerPriority = p;
        ceiling = c;
    }

    public int getCallerPriority() {
        return callerPriority;
    }

    public int getCeiling() {
        return ceiling;
    }
}
