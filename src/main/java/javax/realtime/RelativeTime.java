package javax.realtime;

/**
 * A length of time, held as milliseconds plus nanoseconds and tied to a clock. Without a clock
 * argument the realtime clock singleton is used, since clocks are compared by identity.
 */
public class RelativeTime extends HighResolutionTime {
    /**
     * (0, 0); join(zero) waits with no timeout.
     */
    static final RelativeTime zero = new RelativeTime();

    public RelativeTime() {
	this(0L, 0, null);
    }

    public RelativeTime(long millis, int nanos) {
	this(millis, nanos, null);
    }

    public RelativeTime(long millis, int nanos, Clock clock) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	set(millis, nanos, clock);
    }

    /**
     * The copy keeps the clock of time.
     */
    public RelativeTime(RelativeTime time) {
	this(time, time == null ? null : time.getClock());
    }

    public RelativeTime(RelativeTime time, Clock clock) {
	if (time == null)
	    throw new IllegalArgumentException("Illegal null argument");
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	set(time.getMilliseconds(), time.getNanoseconds(), clock);
    }

    // Fields are normalized, so milliseconds and nanoseconds never have opposite signs.
    static boolean isNegative(RelativeTime time) {
	return time.milliseconds < 0L || time.nanoseconds < 0;
    }

    static boolean isZero(RelativeTime time) {
	return time.milliseconds == 0L && time.nanoseconds == 0;
    }

    static boolean isPositive(RelativeTime time) {
	return time.milliseconds > 0L || time.nanoseconds > 0;
    }

    /**
     * Unlike HighResolutionTime.set, any RelativeTime is accepted, a RationalTime included. Only
     * the values are copied; this time keeps its clock.
     */
    public void set(HighResolutionTime time) {
	if (time == null)
	    throw new IllegalArgumentException("Null time value passed to set method in RelativeTime");
	if (!(time instanceof RelativeTime))
	    throw new ClassCastException("RelativeTime.set(HighResolutionTime time) needs a RelativeTime");
	set(time.getMilliseconds(), time.getNanoseconds());
    }

    /**
     * Now on the given clock plus this interval, written into dest (new if null).
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();

	dest = clock.getTime(dest);
	return dest.add(milliseconds, nanoseconds, dest);
    }

    public AbsoluteTime absolute(Clock clock) {
	return absolute(clock, null);
    }

    /**
     * A copy of this interval under the given clock.
     */
    public RelativeTime relative(Clock clock, RelativeTime dest) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	if (dest == null)
	    dest = new RelativeTime();

	dest.set(milliseconds, nanoseconds, clock);
	return dest;
    }

    public RelativeTime relative(Clock clock) {
	return relative(clock, null);
    }

    public String toString() {
	return "(" + getMilliseconds() + " ms, " + getNanoseconds() + " ns)";
    }
}
