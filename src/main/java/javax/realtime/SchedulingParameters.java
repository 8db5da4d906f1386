package javax.realtime;

public abstract class SchedulingParameters implements Cloneable {

    Schedulable checkReversePtr;


    protected SchedulingParameters() {
        super();
    }


    public Object clone() {
        // Cleared on this instance before the copy, so both original and clone end up with none.
        this.checkReversePtr = null;
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

}
