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
	this(frequency, 1000L, 0);
    }

    public RationalTime(int frequency, long millis, int nanos) {
	super(millis, nanos);
	setFrequency(frequency);
    }

    public int getFrequency() {
	return frequency;
    }

    public void setFrequency(int frequency) {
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

    public RelativeTime getInterarrivalTime() {
	return getInterarrivalTime(null);
    }

    /**
     * Interval / frequency. The millisecond remainder is carried into the nanoseconds, so the
     * interval is never turned into one nanosecond count, which could overflow. Example: 1000 ms
     * at frequency 3 gives 333 ms and 333333 ns.
     */
    public RelativeTime getInterarrivalTime(RelativeTime dest) {
	if (dest == null)
	    dest = new RelativeTime();

	long millis = milliseconds / frequency;
	long nanos = ((milliseconds % frequency) * 1000000L + nanoseconds) / frequency;
	dest.set(millis, nanos, clock, true);
	return dest;
    }

    public void addInterarrivalTo(AbsoluteTime dest) {
	RelativeTime interarrival = getInterarrivalTime(null);
	dest.add(interarrival.getMilliseconds(), interarrival.getNanoseconds(), dest);
    }
}
