package javax.realtime;

/**
 * This class provides the fire-once timer.
 */
public class OneShotTimer extends Timer {
	/**
	 * The current time for a fire-once timer
	 */
	private AbsoluteTime currentTime;

	/**
	 * The remaining Wait Time for a fire-once timer
	 */
	private RelativeTime waitTime;

	/**
	 * Creates a timer associated with a given handler that will fire at a given
	 * time.  This does not start the timer.
	 *
	 * @param time
	 *            A HighResolutionTime instance to specify the fire time.
	 * @param handler
	 *            The AsyncEventHandler to be released when this timer fires.
	 *            It may be null, in which case no handler is released.
	 * @throws IllegalArgumentException
	 */
	public OneShotTimer(final HighResolutionTime time,
			final AsyncEventHandler handler) {
		this(time, null, handler);
	}

	/**
	 * Creates a timer associated with a given handler that will fire at a given
	 * time.  This does not start the timer.
	 *
	 * @param time
	 *            A HighResolutionTime instance to specify the fire time.
	 * @param clock
	 *            The clock that governs this instance.
	 * @param handler
	 *            The AsyncEventHandler to be released when this timer fires.
	 *            It may be null, in which case no handler is released.
	 * @throws IllegalArgumentException
	 */
	public OneShotTimer(final HighResolutionTime time, final Clock clock,
			final AsyncEventHandler handler) {
		// currentTime and waitTime are allocated once here and reused as scratch values on every
		// start.
		super(time, clock, handler);
		currentTime = new AbsoluteTime();
		waitTime = new RelativeTime();
	}

	/**
	 * This constructor is used internally to create a stub object
	 */
	OneShotTimer() {
		super(null, null, null);
		currentTime = new AbsoluteTime();
		waitTime = new RelativeTime();
	}

	/**
	 * Start this timer.  This is the same as start(false).
	 */
	public void start() {
		start(false);
	}

	/**
	 * Start the timer.
	 */
	void startInternal() {
		synchronized (lock) {
			long millis, nanos;

			// A timer found not running is only reported on standard output; scheduling still goes
			// ahead.
			if (!isRunning) // Should be running
				System.out
						.println("Logic Error: Timer not running when it should have been");

			if (isAbsolute) {
				millis = absfireTime.getMilliseconds();
				nanos = absfireTime.getNanoseconds();
			} else {
				// Only relative timers record a start time at this point; the relative delay
				// itself is passed on unchanged.
				Clock.getRealtimeClock().getTime(startTime);

				millis = relfireTime.getMilliseconds();
				nanos = relfireTime.getNanoseconds();
			}

			if (isAbsolute) {
				Clock.getRealtimeClock().getTime(currentTime);

				// The remaining wait is the absolute fire time minus now. If either part is
				// negative, the time has passed, so the timer fires at once and the native timer
				// is not armed.
				absfireTime.subtract(currentTime, waitTime);
				if (waitTime.getMilliseconds() < 0 || waitTime.getNanoseconds() < 0) {
					tick();
					return;
				}
			} else if (millis < 0 || nanos < 0 || (millis == 0 && nanos == 0)) {
				// A relative delay that is zero or negative also fires at once.
				tick();
				return;
			}

			// The native timer takes whole seconds plus nanoseconds.
			long sec = millis / 1000;
			// Example: 2,500 ms and 300 ns become 2 s and 500,000,300 ns.
			nanos += (millis - sec * 1000) * 1000000;
			millis = sec;
			setTimer(jtimerNativeData, isAbsolute, millis, nanos, 0, 0);
		}
	}

	/**
	 * Start the timer.  This is only valid if the timer is alive, i.e. it has
	 * not been destroyed, and not running.  If the fire time has already
	 * passed, the timer fires immediately.
	 * @param disabled
	 *            If true then this timer is started in disabled mode. It can
	 *            only be fired by a call to fire(). If false then the timer is
	 *            started in the normal, enabled mode.
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	public void start(final boolean disabled) {
		synchronized (lock) {
			checkAlive();
			if (isRunning) {
				throw new IllegalStateException("Timer already started");
			}
			// This is cleared before the early fire test because tick sets it again when the fire
			// time has already passed.
			hasFired = false;
			setEnabled(!disabled); // Set up our state.
			// Started before the early fire tests, since the fire may read the last fire time.
			super.start(disabled);
			long sec, millis, nanos;

			if (isAbsolute) {
				// Absolute fire times are turned into a wait against the realtime clock, so the
				// native timer below is always armed as relative.
				waitTime = absfireTime.relative(Clock.getRealtimeClock(),
						waitTime);

				// Early fireTime test.
				if (!RelativeTime.isPositive(waitTime)) {
					tick();
					return;
				}
				millis = waitTime.getMilliseconds();
				nanos = waitTime.getNanoseconds();
			} else {
				// Early fireTime test.
				if (!RelativeTime.isPositive(relfireTime)) {
					tick();
					return;
				}
				millis = relfireTime.getMilliseconds();
				nanos = relfireTime.getNanoseconds();
			}

			// The native timer takes whole seconds plus nanoseconds.
			sec = millis / 1000;
			nanos += (millis - sec * 1000) * 1000000;
			millis = sec;
			setTimer(jtimerNativeData, false, millis, nanos, 0, 0);

			Clock.getRealtimeClock().getTime(startTime);

			// Running is set only after the native timer is armed. The early fire paths return
			// with the timer stopped.
			setIsRunning(true);
		}
	}

	/**
	 * This is a fire-once timer so it just stops running after calling fire.
	 */
	void tick() {
		// Running is cleared before firing. hasFired is set even when the timer is disabled and no
		// handler is released.
		setIsRunning(false);
		hasFired = true;
		if (isEnabled()) {
			internalFire();
		}
	}
}
