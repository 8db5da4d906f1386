package javax.realtime;

/**
 * A time value held as milliseconds plus a nanosecond part of the same sign, kept within one
 * millisecond by set, and tied to a clock.
 */
public abstract class HighResolutionTime implements Comparable, Cloneable {
    Clock clock;
    long milliseconds;
    int nanoseconds;

    HighResolutionTime()
    {
    }

    /**
     * Scratch results for converting absolute times. Each is used only while its own lock is held.
     * Separate objects keep NoHeapRealtimeThread callers off the lock that heap threads use.
     */
    private static RelativeTime heapModeScratch = new RelativeTime();
    private static RelativeTime nhModeScratch = new RelativeTime();

    /**
     * a Java wait on the lock until either the given time is reached or
     * the "object" is notified.  Relative times are waited for directly;
     * absolute times are first converted to a relative time against the
     * realtime clock, using a scratch object chosen by whether the caller
     * is a NoHeapRealtimeThread.  If that time has already passed, the
     * call returns without waiting.
     */
    public static void waitForObject(Object object,
				     HighResolutionTime time)
	throws InterruptedException
    {
	long ms;
	int ns;
	if (time instanceof RelativeTime) {
	    if (RelativeTime.isNegative((RelativeTime) time))
		throw new IllegalArgumentException("Relative time less than zero");
	    ms = time.getMilliseconds();
	    ns = time.getNanoseconds();
	} else {
	    if (Thread.currentThread() instanceof NoHeapRealtimeThread) {
		synchronized (nhModeScratch) {
		    HighResolutionTime nextTime =
			time.relative(Clock.getRealtimeClock(),
				      nhModeScratch);
		    ms = nextTime.getMilliseconds();
		    ns = nextTime.getNanoseconds();
		}
	    } else {
		synchronized (heapModeScratch) {
		    HighResolutionTime nextTime =
			time.relative(Clock.getRealtimeClock(),
				      heapModeScratch);
		    ms = nextTime.getMilliseconds();
		    ns = nextTime.getNanoseconds();
		}
	    }
	    // nothing to wait for if the time has already passed
	    if ((ms < 0L) || ((ms == 0L) && (ns <= 0)))
		return;
	}
	// A zero relative time reaches wait(0, 0), which waits until notified with no timeout.
	object.wait(ms, ns);
    }

    /**
     * True when msa + msb would overflow a long. Operands of opposite sign, or zero, never
     * overflow, so only same-sign pairs are tested. For example, Long.MAX_VALUE + 1 wraps negative
     * and falls below msa.
     */
    static boolean willOverrun(long msa, long msb) {
	if (msa >= 0L && msb <= 0L)
	    return false;
	if (msa <= 0L && msb >= 0L)
	    return false;
	// opposites, check for overrun
	long ms = msa + msb;
	if (msa > 0L) {
	    if (ms < msa)
		return true;
	    if (ms < msb)
		return true;
	} else {
	    if (ms > msa)
		return true;
	    if (ms > msb)
		return true;
	}
	// no arithmetic overflow
	return false;
    }

    /**
     * Create an absolute time that measures from the given clock and
     * is the same as this time value but normalized for the given
     * <code>Clock</code>
     */
    public abstract AbsoluteTime absolute(Clock clock);

    /**
     * Create an absolute time that measures from the given clock and
     * is the same as this time value but normalized for the given
     * <code>Clock</code>
     */
    public abstract AbsoluteTime absolute(Clock clock,
					  AbsoluteTime dest);

    public abstract RelativeTime relative(Clock clock);

    public abstract RelativeTime relative(Clock clock,
					  RelativeTime dest);

    public Object clone() {
	try {
	    return super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new RuntimeException("clone() not supported for Object class");
	}
    }

    /**
     * Requires the same concrete class and the same clock instance. With normalized fields,
     * ordering by milliseconds and then nanoseconds is exact.
     */
    public int compareTo(HighResolutionTime arg) {
	if (arg == null)
	    throw new IllegalArgumentException("Null time value");

	if (!(getClass().equals(arg.getClass())))
	    throw new ClassCastException();

	if (getClock() != arg.getClock())
	    throw new IllegalArgumentException("Clocks don't match");

	final long targetMs = arg.getMilliseconds();
	final int targetNs = arg.getNanoseconds();

	int dms = Long.compare(milliseconds, targetMs);
	if (dms != 0)
	    return dms;

	int dns = nanoseconds - targetNs;
	if (dns < 0)
	    return -1;
	else if (dns > 0)
	    return 1;
	return 0;
    }

    /**
     * A null argument gives IllegalArgumentException, and any other class gives
     * ClassCastException.
     */
    public int compareTo(Object arg) {
	if (arg == null) {
	    throw new IllegalArgumentException("null argument");
	}
	if (getClass().equals(arg.getClass())) {
	    return compareTo((HighResolutionTime)arg);
	}
	else {
	    throw new ClassCastException();
	}
    }

    /**
     * Unlike compareTo, clocks are compared with equals, and a different class yields false rather
     * than an exception.
     */
    public boolean equals(HighResolutionTime arg) {
	
	final long targetMs = arg.getMilliseconds();
	final int targetNs = arg.getNanoseconds();

	long dms = milliseconds - targetMs;
	if (nanoseconds - targetNs != 0) {
	    return false;
	}
	if (dms != 0) {
	    return false;
	}

	if (! ((arg.getClock()).equals(clock))) {
	    return false;
	}

	if(!(getClass().equals(arg.getClass())))
	    return false;

	return true;
    }

    public boolean equals(Object arg) {
	if (arg instanceof HighResolutionTime) {
	    return equals((HighResolutionTime)arg);
	}
	else {
	    return false;
	}	
    }

    public Clock getClock() {
	return clock;
    }

    public final long getMilliseconds() {
      return milliseconds;
    }

    public final int getNanoseconds() {
      return nanoseconds;
    }

    final long getTotalNanoseconds() {
      return getMilliseconds() * 1000000L + getNanoseconds();
    }

    /**
     * Equal values give equal hashes; the clock does not take part.
     */
    public int hashCode() {
	int high = (int) milliseconds;
        int low = (int) (milliseconds >> 32);
        return (high | low | nanoseconds);
    }

    /**
     * Accepts any subclass of this object's class, whereas set(HighResolutionTime) demands the
     * exact class.
     */
    final void internalSet(HighResolutionTime arg) {
      if(arg == null || !(getClass().isAssignableFrom(arg.getClass())))
        throw new IllegalArgumentException("Object types must match");
                    
      set(arg.getMilliseconds(),
	  arg.getNanoseconds());
    }
    
    public void set(HighResolutionTime arg) {
	if (arg == null)
	    throw new IllegalArgumentException("Null time value passed to set method in HighResolutionTime");
	if (arg.getClass().equals(getClass()))
	    set(arg.getMilliseconds(), arg.getNanoseconds());
	else
	    throw new ClassCastException("HighResolutionTime.set(HighResolutionTime time) can only operate on matching types");
 
    }

    public void set(long ms) {
	set(ms, 0);
    }

    /**
     * Keeps the current clock and reports overflow as IllegalArgumentException.
     */
    public void set(long ms, int ns) {
	set(ms, ns, clock, true);
    }

    /**
     * set(ms, ns) still writes the old clock, so the new one is assigned afterwards.
     */
    void set(long ms, int ns, Clock c) {
	set(ms, ns);
	clock = c;
    }

    /**
     * Folds whole milliseconds out of ns and gives both parts the same sign. Example: ms 5 and ns
     * -1,500,000 give 4 and -500,000, then 3 and 500,000. ns is long so callers can pass a
     * difference outside int range.
     */
    void set(long ms, long ns, Clock c, boolean throwOnOverflow) {
	if (willOverrun(ms, ns/1000000L)) {
	    if (throwOnOverflow)
		throw new IllegalArgumentException("Arithmetic overflow");
	    else
		throw new ArithmeticException();
	}
	
	// Division truncates toward zero, and the remainder keeps the sign of ns.
	milliseconds = ms + ns / 1000000L;
	nanoseconds = (int) (ns % 1000000L);
	// adjust non-zero values to have matching sign
	if (milliseconds > 0L && nanoseconds < 0) {
	    milliseconds -= 1;
	    nanoseconds += 1000000;
	} else if (milliseconds < 0L && nanoseconds > 0) {
	    milliseconds += 1L;
	    nanoseconds -= 1000000;
	}
	    
	clock = c;
    }
					      

    /**
     * Subtracts the given time from this one, throwing only an
     * ArithmeticException on overflow.
     * @param ms subtrahend
     * @param ns nano subtrahend.
     */
    void subtract(long ms, int ns)
    {
        // Negating Long.MIN_VALUE yields itself, so it is rejected before -ms is formed.
        if (ms == Long.MIN_VALUE)
        {
            throw new ArithmeticException();
        }
        if(willOverrun(milliseconds, -ms))
            throw new ArithmeticException();

        set(milliseconds - ms, (long)nanoseconds - ns, clock, false);
    }
}
