/*
 * Represents a point in time as milliseconds plus nanoseconds bound to a Clock, and supports
 * conversion and arithmetic on it. Every constructor and conversion that accepts a Clock uses the
 * real-time clock when given null. Operations that combine two times require both to refer to the
 * identical Clock object and throw IllegalArgumentException otherwise. Passing a non-null dest
 * fills that object instead of allocating a new one.
 */
package javax.realtime;

import java.util.Date;

public class AbsoluteTime extends HighResolutionTime {
    public AbsoluteTime() {
	this (0L, 0, null);
    }
    
    public AbsoluteTime(Clock c) {
	this(0L, 0, c);
    }
    
    public AbsoluteTime(AbsoluteTime t) {
	this(t, null);
    }

    /**
     * A null t is rejected, but a null clock falls back to the real-time clock; the clock is
     * chosen before t's value is copied.
     */
    public AbsoluteTime(AbsoluteTime t, Clock clock) {
	if (t != null) {
	    if (clock == null)
		this.clock = Clock.getRealtimeClock();
	    else
		this.clock = clock;

	    internalSet(t);
	} else
	    throw new IllegalArgumentException("Illegal null argument");
    }
	
    /**
     * Only the Date's milliseconds are used; nanoseconds start at 0.
     */
    public AbsoluteTime(Date t, Clock c) {
	if (t != null) {
	    if (c == null)
		c = Clock.getRealtimeClock();

	    set(t.getTime(), 0, c);
	} else {
	    throw new IllegalArgumentException("Illegal null argument");
	}
    }

    public AbsoluteTime(Date t) {
	this(t, null);
    }

    public AbsoluteTime(long millis, int nanos) {
	this(millis, nanos, null);
    }

    public AbsoluteTime(long millis, int nanos, Clock clock) {
	if (clock == null) {
		clock = Clock.getRealtimeClock();
	}
	set(millis, nanos, clock);
    }

    /**
     * Copies this time's milliseconds and nanoseconds unchanged into dest and binds dest to the
     * given clock; no offset between clocks is applied.
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (dest == null)
	    dest = new AbsoluteTime();

	if (clock == null)
	    clock = Clock.getRealtimeClock();

	dest.set(getMilliseconds(), getNanoseconds(), clock);

	return dest;
    }
    
    public AbsoluteTime absolute(Clock clock) {
	return absolute(clock, null);
    }

    public RelativeTime relative(Clock clock, RelativeTime dest) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();

	if (dest == null)
	    dest = new RelativeTime();

	/*  compute time between now and this time in the given timebase */
	AbsoluteTime current = (clock.getTime()).absolute(getClock());
	// The current time was converted to this time's clock so that subtract's clock check passes.
	// The result is this time minus now, e.g. 5000 ms against a current 3000 ms gives 2000 ms.
	// Only afterwards is dest rebound to the requested clock.
	subtract(current, dest);
	dest.clock = clock; 
	return dest;
    }
    
    public RelativeTime relative(Clock clock) {
	return relative(clock, null);
    }

    public AbsoluteTime add(long millis, int nanos, AbsoluteTime dest) {

	if (dest == null)
	    dest = new AbsoluteTime();
	
	// Only the millisecond sum is checked for overflow. Nanoseconds are summed as a long so two
	// int values cannot wrap before set receives them, e.g. 900000 ns plus 200000 ns arrives as
	// 1100000.
	if (HighResolutionTime.willOverrun (this.milliseconds, millis))
	    throw new ArithmeticException();

	dest.set(this.milliseconds + millis,
		(long) nanoseconds + nanos,
		clock, false);
	return dest;
    }
   
    public AbsoluteTime add(long millis, int nanos) {
	return add(millis, nanos, null);
    }
  
    public AbsoluteTime add(RelativeTime time, AbsoluteTime dest) { 
	if (time != null) {
	    Clock c = time.getClock();

	    // Clocks are compared by reference, so two distinct clock objects never match, even if
	    // they are equivalent.
	    if (clock == c) {
		return add(time.getMilliseconds(),
		    time.getNanoseconds(),
		    dest);
	    } else {
		throw new IllegalArgumentException(
		    "Clocks don't match: " + clock + " : " + c);
	    }
	} else {
	    throw new IllegalArgumentException("null time");
	}
    }
	
    public AbsoluteTime add(RelativeTime time) { 
	return add(time, null);
    }

    private Date getDate(Date date) {
	if (null == date)
	    date = new Date();

	// The nanosecond part is dropped; a Date holds only milliseconds.
	date.setTime(milliseconds);
	return date;
    }
     
    public Date getDate() {
	return getDate(null);
    }
    
    public void set(Date date) {
	if (date != null) {
	    set(date.getTime(), 0);
	} else {
	    throw new IllegalArgumentException("Illegal null argument");
	}
    }

    /**
     * Returns this time minus time as a duration, e.g. 5000 ms minus 2000 ms gives 3000 ms. dest
     * is first loaded with this time and then reduced.
     */
    public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
	if (time != null) {
	    if (clock == time.getClock()) {
		if (dest == null)
		    dest = 
			new RelativeTime(milliseconds, nanoseconds, clock);
		else
		    dest.set(milliseconds, nanoseconds, clock);

		dest.subtract(time.getMilliseconds(), time.getNanoseconds());
	    } else {
		throw new IllegalArgumentException(
		"Clocks don't match: " + clock + " : " + time.getClock());
	    }
	} else {
	    throw new IllegalArgumentException("Illegal null argument");
	}

	return dest;
    }
    
    public RelativeTime subtract(AbsoluteTime time) {
	return subtract(time, null);
    }
    
    /**
     * Same subtraction, but the result stays absolute: this time moved earlier by the duration.
     */
    public AbsoluteTime subtract(RelativeTime time, AbsoluteTime dest) {
	if (time != null) {
	    if (clock == time.getClock()) {
		if (dest == null)
		    dest = 
			new AbsoluteTime(milliseconds, nanoseconds, clock);
		else
		    dest.set(milliseconds, nanoseconds, clock);

		dest.subtract(time.getMilliseconds(), time.getNanoseconds());
	    } else {
		throw new IllegalArgumentException(
		"Clocks don't match: " + clock + " : " + time.getClock());
	    } 
	} else {
	    throw new IllegalArgumentException("Illegal null argument");
	}
	
	return dest;
    }

    /* use trusted time args */
    AbsoluteTime subtract(long millis, int nanos, AbsoluteTime dest) {
	// Unlike the public overloads, this does no null or clock checks, so callers must supply valid
	// values.
	if (dest == null)
	    dest = 
		new AbsoluteTime(milliseconds, nanoseconds, clock);
	else
	    dest.set(milliseconds, nanoseconds, clock);

	dest.subtract(millis, nanos);

	return dest;
    }
    
    public AbsoluteTime subtract(RelativeTime time) {
	return subtract(time, null);
    }
    
    public String toString() {
	return "(" + getMilliseconds() + " ms, " + getNanoseconds() + " ns)";
    }
}
