/*
 * Abstract base for scheduling parameters; clone makes a shallow copy with checkReversePtr
 * cleared, so the copy starts unattached to any schedulable.
 */
package javax.realtime;

public abstract class SchedulingParameters implements Cloneable {

    Schedulable checkReversePtr;


    protected SchedulingParameters() {
        super();
    }


    public Object clone() {
        try {
            // Only the copy is cleared; the original keeps its schedulable.
            SchedulingParameters copy = (SchedulingParameters) super.clone();
            copy.checkReversePtr = null;
            return copy;
        }
        catch (CloneNotSupportedException e) {
            // Cloneable is implemented, so this path is not expected to run.
            throw new RuntimeException(e.getMessage());
        }
    }

}
