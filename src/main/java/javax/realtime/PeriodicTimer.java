package javax.realtime;

/**
 * This class provides the periodic timer.
 */
public class PeriodicTimer extends Timer {
	/**
	 * Indicates whether the interval was originally a RationalTime object 
	 * or a RelativeTime object
	 */
	private boolean isRational;

	/**
	 * The interval, if this is a RelativeTime object
	 */
	private RelativeTime relInterval;

	/**
	 * The interval, if this is a RationalTime object
	 */
	private RationalTime ratInterval;

	/**
	 * The initial interval
	 */
	private RelativeTime savedInterval;

	/**
	 * The current time for a periodic timer.
	 */
	private AbsoluteTime currentTime;

	/**
	 * The remaining Wait Time for a periodic timer.
	 */
	private RelativeTime waitTime;

	/**
	 * The next fire time for a periodic timer.
	 */
	private AbsoluteTime nextFireTime;

	/**
	 * Creates a timer associated with a given handler that will fire at a given
	 * time.  This does not start the timer.
	 *
	 * @param time
	 *            A HighResolutionTime instance to specify the fire time.
	 * @param interval
	 *            This value specifies the relative time to the next fire.
	 *            A null value is treated as a zero interval.
	 * @param handler
	 *            The AsyncEventHandler to be released when this timer fires.
	 *            It may be null, in which case no handler is released.
	 * @throws IllegalArgumentException
	 */
	public PeriodicTimer(HighResolutionTime time, RelativeTime interval,
			AsyncEventHandler handler) {
		this(time, interval, null, handler);
	}

	/**
	 * Creates a timer associated with a given handler that will fire at a given
	 * time.  This does not start the timer.
	 *
	 * @param time
	 *            A HighResolutionTime instance to specify the fire time.
	 * @param interval
	 *            This value specifies the relative time to the next fire.
	 *            A null value is treated as a zero interval.
	 * @param clock
	 *            The clock that governs this instance.
	 * @param handler
	 *            The AsyncEventHandler to be released when this timer fires.
	 *            It may be null, in which case no handler is released.
	 * @throws IllegalArgumentException
	 */
	public PeriodicTimer(HighResolutionTime time, RelativeTime interval,
			Clock clock, AsyncEventHandler handler) {
		super(time, clock, handler);
		isRational = false;
		relInterval = null;
		ratInterval = null;
		savedInterval = new RelativeTime();
		currentTime = new AbsoluteTime();
		waitTime = new RelativeTime();
		nextFireTime = new AbsoluteTime();
		// A null interval means a zero interval.
		if (interval == null)
			interval = new RelativeTime(0, 0);
		
		// A RationalTime is kept in its own field so that getInterval() returns the caller's
		// object with its own type.
		if (interval instanceof RationalTime) {
			isRational = true;
			ratInterval = (RationalTime) interval;
		} else {
			isRational = false;
			relInterval = interval;
		}
		// savedInterval holds a copy of the values, and scheduling and tick use it. Later changes
		// to the caller's interval object take effect only through setInterval.
		savedInterval.set(interval.getMilliseconds(), interval.getNanoseconds());
	}

	/**
	 * Start this timer.  This is the same as start(false).
	 */
	public void start() {
		start(false);
	}

	/**
	 * Start this timer.
	 *
	 * @param disabled
	 *            If true then this timer is started in disabled mode. If false
	 *            then it is started normally.
	 */
	public void start(boolean disabled) {
		hasFired = false;
		rescheduleInternal(disabled);

		super.start(disabled);
	}

	/**
	 * Reschedule the timer after a fire.
	 */
	void startInternal() {
		rescheduleInternal(false);
	}

	/**
	 * Schedule the timer.  This is only valid if the timer is alive, i.e. it
	 * has not been destroyed.  If the fire time has already passed, the timer
	 * fires immediately and the next fire time is counted from now.
	 *
	 * @param disabled
	 *            If true then the timer will be disabled on scheduling.  If false
	 *            then the timer will be enabled.
	 */
	void rescheduleInternal(boolean disabled) {
		synchronized (lock) {
			checkAlive();

			long firstWaitMSec, firstWaitNSec;
			long interWaitMSec, interWaitNSec;

			// Save the current time at the start
			Clock.getRealtimeClock().getTime(currentTime);

			if (isAbsolute) { // time is absolute
				firstWaitMSec = absfireTime.getMilliseconds();
				firstWaitNSec = absfireTime.getNanoseconds();
			} else {
				firstWaitMSec = relfireTime.getMilliseconds();
				firstWaitNSec = relfireTime.getNanoseconds();
			}

			interWaitMSec = savedInterval.getMilliseconds();
			interWaitNSec = savedInterval.getNanoseconds();
			setEnabled(!disabled);

			if (isAbsolute) { // time is absolute
				// Determine time remaining.
				absfireTime.subtract(currentTime, waitTime);

				// Early fireTime test.
				if (waitTime.getMilliseconds() < 0 || waitTime.getNanoseconds() < 0) {
					// The fire time has passed, so the timer fires now and tick adds the interval
					// to nextFireTime, counting the next fire from now. Example: now at 10,000 ms
					// with a 250 ms interval gives a next fire at 10,250 ms.
					nextFireTime.set(currentTime);
					tick();
					absfireTime.set(nextFireTime);
					firstWaitMSec = absfireTime.getMilliseconds();
					firstWaitNSec = absfireTime.getNanoseconds();
				}
			} else {
				// Early fireTime test.
				if (firstWaitMSec < 0 || firstWaitNSec < 0 || (firstWaitMSec == 0
						&& firstWaitNSec == 0)) {
					nextFireTime.set(currentTime);
					tick();
					// A zero or negative relative start becomes an absolute one, now plus the
					// interval, and the timer stays absolute from then on.
					isAbsolute = true;
					absfireTime.set(nextFireTime);
					firstWaitMSec = absfireTime.getMilliseconds();
					firstWaitNSec = absfireTime.getNanoseconds();
				}
			}

			if (isAbsolute) {
				nextFireTime.set(absfireTime);
			} else {
				// For a relative start, the next fire is now plus the delay.
				currentTime.add(relfireTime, nextFireTime);
			}

			// The native timer takes whole seconds plus nanoseconds.
			long firstWaitSec = firstWaitMSec / 1000;
			// Example: 1,750 ms becomes 1 s, with 750,000,000 ns added to the nanoseconds. The
			// interval is split the same way.
			firstWaitNSec += (firstWaitMSec - firstWaitSec * 1000) * 1000000;
			long interWaitSec = interWaitMSec / 1000;
			interWaitNSec += (interWaitMSec - interWaitSec * 1000) * 1000000;

			// The last two arguments are the repeat interval. tick advances nextFireTime by the
			// same saved interval on each fire.
			setTimer(jtimerNativeData, isAbsolute, firstWaitSec, firstWaitNSec,
					interWaitSec, interWaitNSec);

			Clock.getRealtimeClock().getTime(startTime);

			setIsRunning(true);
		}
	}

	/**
	 * This returns the fire time the next time the timer is started.  If the
	 * result parameter is provided then this returns the same reference as the
	 * result parameter.  If it is not provided then this creates a new
	 * AbsoluteTime instance representing this time.
	 * @param result
	 *            is the AbsoluteTime instance to be used to represent the fire
	 *            time. If it is null, then a new AbsoluteTime instance is
	 *            created.
	 * @return the absolute time of the next fire
	 * @throws IllegalStateException
	 *             if the timer is not active and the fire time is not absolute.
	 * @see Timer.start()
	 */
	public AbsoluteTime getFireTime(AbsoluteTime result) {
		synchronized (lock) {
			checkAlive();

			// A stopped timer can only report an absolute fire time, because a relative one has no
			// start to count from.
			if (!isRunning) {
				if (!isAbsolute) {
					throw new IllegalStateException("Fire time not " +
							"available--relative time with no start.");
				}
				if (result == null) {
					result = new AbsoluteTime();
				}
				result.set(absfireTime);
			} else {
				if (result == null) {
					result = new AbsoluteTime();
				}
				result.set(nextFireTime);
			}
			return result;
		}
	}

	/**
	 * This changes the interval between fires of the timer. If this timer is
	 * running then it is rescheduled from its next fire time.
	 *
	 * @param interval
	 *            This value specifies the relative time to the next fire.
	 */
	public void setInterval(RelativeTime interval) {
		synchronized (lock) {
			checkAlive();
			// The interval must not be null here; unlike in the constructor, it is not replaced by
			// zero.
			if (interval instanceof RationalTime) {
				isRational = true;
				ratInterval = (RationalTime) interval;
			} else {
				isRational = false;
				relInterval = interval;
			}
			savedInterval.set(interval.getMilliseconds(),
					interval.getNanoseconds());
			if (isRunning) {
				// A running timer is rescheduled from its pending next fire time.
				reschedule(nextFireTime);
			}
		}
	}

	/**
	 * This returns the interval between time between fires of the timer . If
	 * the result parameter is provided then this returns the same reference as
	 * the result parameter. If it is not provided then this creates a new
	 * RelativeTime instance representing this time.
	 * @param result
	 *            is the RelativeTime instance to be used to represent the fire
	 *            time. If it is null, then a new RelativeTime instance is
	 *            created.
	 * @return the time between fires
	 * @see Timer.start()
	 */
	private RelativeTime getInterval(RelativeTime result) {
		synchronized (lock) {

			checkAlive();
			if (result == null) {
				result = new RelativeTime();
			}
			if (isRational) {
				// When result is null, the copy is a plain RelativeTime, even for a RationalTime
				// interval.
				result.set(ratInterval);
			} else {
				result.set(relInterval);
			}
			return result;
		}
	}

	/**
	 * This return the interval between fires of the timer.  The RelativeTime
	 * instance may be an actual RationalTime instance.
	 * @see PeriodicTimer.getInterval(RelativeTime)
	 */
	public RelativeTime getInterval() {
		checkAlive();
		if (isRational) {
			// This returns the stored object, not a copy.
			return ratInterval;
		} else {
			return relInterval;
		}
	}

	/**
	 * This creates a PeriodicParameters object that represents this Timer.
	 *
	 * @return the PeriodicParameters object that represents this Timer.
	 */
	public ReleaseParameters createReleaseParameters() {
		synchronized (lock) {
			checkAlive();
			// The interval is copied. A zero interval makes the PeriodicParameters constructor
			// throw IllegalArgumentException, because periods must be positive.
			return new PeriodicParameters(getFireTimeValue(), getInterval(null),
					null, null, null, null);
		}
	}

	/*
	 * For a periodic timer the event fired is that tick has happened
	 */
	void tick() {
		if (isEnabled()) {
			internalFire();
		}
		// nextFireTime is advanced after firing, by the saved interval, so that it holds the
		// upcoming fire time.
		nextFireTime.add(savedInterval, nextFireTime);
	}
}
