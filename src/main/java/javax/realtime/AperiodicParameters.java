/*
 * Holds release parameters for work with no fixed period. A null cost defaults to zero, and a null
 * deadline defaults to the largest representable time. Both values are validated before either is
 * stored. It also records how an arrival-time queue should behave on overflow, default save, and
 * its initial length, default 0.
 */
package javax.realtime;

public class AperiodicParameters extends ReleaseParameters {

    static final long DEFAULT_DEADLINE_MS = Long.MAX_VALUE;   // how we do FOREVER
    /**
     * 999999 ns is the largest value below one millisecond, so with Long.MAX_VALUE milliseconds
     * this is the latest expressible deadline.
     */
    static final int DEFAULT_DEADLINE_NS = 999999;


    public static final String arrivalTimeQueueOverflowExcept =
       "arrivalTimeQueueOverflowExcept";

    public static final String arrivalTimeQueueOverflowIgnore =
	"arrivalTimeQueueOverflowIgnore";

    public static final String arrivalTimeQueueOverflowReplace = 
	"arrivalTimeQueueOverflowReplace";

    public static final String arrivalTimeQueueOverflowSave = 
	"arrivalTimeQueueOverflowSave";

    private String arrivalTimeQueueOverflowBehavior = 
		    arrivalTimeQueueOverflowSave;
    private int initialArrivalTimeQueueLength = 0;

    public AperiodicParameters() {
	this(null, null, null, null);
    }

    public AperiodicParameters(RelativeTime cost,
			       RelativeTime deadline,
			       AsyncEventHandler overrunHandler,
			       AsyncEventHandler missHandler) {
	if (cost == null)
	    cost = new RelativeTime(0L, 0);

	if (deadline == null)
	    deadline = new RelativeTime(DEFAULT_DEADLINE_MS, DEFAULT_DEADLINE_NS);

	// Both checks run before anything is stored, so an invalid deadline leaves the cost unset as
	// well.
	checkCost(cost);
	checkDeadline(deadline);
	internalSetCostNoCheck(cost);
	internalSetDeadlineNoCheck(deadline);

	this.overrunHandler = overrunHandler;
	internalSetMissHandlerUnchecked(missHandler);
    }

    public String getArrivalTimeQueueOverflowBehavior() {
	return arrivalTimeQueueOverflowBehavior;
    }
    
    public int getInitialArrivalTimeQueueLength() {
	return initialArrivalTimeQueueLength;
    }

    public void setArrivalTimeQueueOverflowBehavior(String behavior) {
	// References are compared, so only these constant objects, or an equal interned string, pass;
	// null and any equal but separate string are rejected.
	if (behavior != arrivalTimeQueueOverflowExcept &&
	    behavior != arrivalTimeQueueOverflowIgnore &&
	    behavior != arrivalTimeQueueOverflowReplace &&
	    behavior != arrivalTimeQueueOverflowSave) {

	    throw new IllegalArgumentException("illegal behavior object, use one of" +
		" the SporadicParameters.arrivalTimeQueueOverflow<behavior>" +
		" objects");
	}

	arrivalTimeQueueOverflowBehavior = behavior;
    }
    
    /*  -----------------------  */
    /** FIXME not implemented, always returns false */
    public boolean setIfFeasible(RelativeTime cost,
				 RelativeTime deadline) {
	return false;
    }

    /*  -----------------------  */
    public void setInitialArrivalTimeQueueLength(int l) {
	// Zero is accepted; only negative lengths throw.
	if (l < 0)
	    throw new IllegalArgumentException("Negative initial queue length");

	initialArrivalTimeQueueLength = l;
    }
}
