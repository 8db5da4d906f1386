package javax.realtime;

/**
 * An interval divided into frequency equal parts; each part is one interarrival time.
 */
public class RationalTime extends RelativeTime {
    /**
     * Always above zero.
     */
    int frequency;

    /**
     * frequency occurrences per second.
     */
    public RationalTime(int frequency) {
	super(1000L, 0);
	if (frequency <= 0)
	    throw new IllegalArgumentException("frequency <= 0");
	this.frequency = frequency;
    }

    /**
     * Also takes the frequency when time is a RationalTime.
     */
    public void set(HighResolutionTime time) {
	super.set(time);
	if (time instanceof RationalTime)
	    frequency = ((RationalTime) time).frequency;
    }
}
