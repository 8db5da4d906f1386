package javax.realtime;

/**
 * Periodic parameters describes schedulable objects that 
 * are released for every period (except the first).
 */
public class PeriodicParameters extends ReleaseParameters {
    /**
     * The period.
     */
    RelativeTime period;

    /**
     * The period in milliseconds.
     */
    long periodMillis;

    /**
     * The period in nanoseconds.
     */
    int periodNanos;

    /**
     * The clock from which the period is obtained.
     */
    Clock periodClock;

    /**
     * The start time.
     */
    HighResolutionTime start;

    /**
     * The start time in milliseconds.
     */
    long startMillis;

    /**
     * The start time in nanoseconds.
     */
    int startNanos;

    /**
     * The clock from which the start time is obtained.
     */
    Clock startClock;

    /**
     * true if the start is an absolute time. 
     */
    boolean startAbsolute;
    
    
    /**
     * Temporary scratchpad.
     */
    private PeriodicParameters temporaryPP;

    /**
     * Zero interval used to validate periods.
     */
    private static final RelativeTime zero = new RelativeTime();

    /**
     * Constructor using default deadline, overrun, and miss handler.
     * The <code>start</code> is a release time which specifies the first
     * release. A null value means that the first release is the start of
     * invocation.
     * 
     * @param start
     *            The time (relative to the clock) at which the first release of
     *            the schedulable object should occur.
     * @param period
     *            An interval that is added to the first start time to calculate
     *            successive release times.
     */
    public PeriodicParameters(HighResolutionTime start, RelativeTime period) {
        this(start, period, null, null, null, null);
    }

    /**
     * Constructor, specifying default deadline, overrun, and miss handler.
     * 
     * The <code>start</code> is a release time which specifies the first
     * release. A null value means that the first release is the start of
     * invocation. A null cost means zero, and a null deadline means the
     * period.
     * 
     * @param start
     *            The time (relative to the clock) at which the first release of
     *            the schedulable object should occur.
     * @param period
     *            An interval that is added to the first start time to calculate
     *            successive release times.
     * @param cost
     *            The relative time specifying the upper limit on execution time
     *            per release.
     * @param deadline
     *            The relative time specifying the deadline relative to the
     *            release time.
     * @param overrunHandler
     *            The handler to invoke in the event of cost overrun.
     * @param missHandler
     *            The handler to invoke in the event of a deadline miss.
     * @throws IllegalArgumentException
     *             if any interval is invalid.
     */
    public PeriodicParameters(HighResolutionTime start, RelativeTime period,
                              RelativeTime cost, RelativeTime deadline,
                              AsyncEventHandler overrunHandler,
                              AsyncEventHandler missHandler) {

	// A null start means the start of invocation.
        if (start == null) {
	    // A null start means a zero relative start, which is the start of invocation.
	    start = new RelativeTime(0,0);
	}
	internalSetStartNoCheck(start);
	// The period is checked before its values are cached, because caching reads it and a null
	// period must fail as IllegalArgumentException.
	checkPeriod(period);
	internalSetPeriodNoCheck(period);

	// The default deadline tracks the period; internalSetDeadline falls back to it when given a
	// null deadline.
	defaultDeadline = period;

	if (cost == null) {
	    cost = new RelativeTime(0,0);
	}
	internalSetCostNoCheck(cost);

	if (deadline == null) {
	    // A null deadline means the deadline equals the period, and the same object is shared
	    // rather than copied.
	    deadline = period;
	}
	internalSetDeadlineNoCheck(deadline);

	// Cost and deadline are stored first and then checked through the fields.
	checkCost(this.cost);
	checkDeadline(this.deadline);

	this.overrunHandler = overrunHandler;
	internalSetMissHandlerUnchecked(missHandler);
    }

    /**
     * Not in the RTSJ spec. Checks that a period is valid.
     * @exception IllegalArgumentException if <code>period</code> is
     * null or not positive.
     */
    private void checkPeriod(RelativeTime period) {
	if (period == null) {
	    throw new IllegalArgumentException("null period");
	}
	// Zero is rejected as well as negative values.
	if (period.compareTo(zero) <= 0) {
	    throw new IllegalArgumentException("period <= 0");
	}
    }

    /**
     * Constructor with the default value for start, deadline, cost,
     * overrun, and miss handler.
     * 
     * @param period
     *            An interval that is added to the first start time to calculate
     *            successive release times.
     */
    public PeriodicParameters(RelativeTime period) {
        this(null, period, null, null, null, null);
    }

    /**
     * Returns a copy of this parameter object.
     * 
     * @return A copy of this parameter object.
     */
    public synchronized Object clone() {
        Object o;
        HighResolutionTime originalStart = start;
        RelativeTime originalPeriod = period;

	// start and period are nulled so that the shallow super.clone does not share them, and the
	// copy then gets its own clones. The originals are put back before returning. The method is
	// synchronized, so the synchronized getters never see the nulls.
	start = null;
	period = null;

        o = super.clone();
        ((PeriodicParameters) o).start = originalStart == null ? null
                : (HighResolutionTime) originalStart.clone();
        ((PeriodicParameters) o).period = originalPeriod == null ? null
                : (RelativeTime) originalPeriod.clone();

	start = originalStart;
	period = originalPeriod;

        return o;
    }

    /**
     * Returns a reference to the period.
     * 
     * @return a reference to the period interval.
     */
    public RelativeTime getPeriod() {
	return internalGetPeriod();
    }

    /**
     * Not in the RTSJ spec.
     * @return a reference to this object's period.
     */
    synchronized RelativeTime internalGetPeriod() {
        // This returns the stored object, not a copy. Changing it does not update periodMillis,
        // periodNanos or periodClock, which are cached when the period is set.
        return period;
    }

    /**
     * Not in the RTSJ spec.
     * @return this objects milliseconds period.
     */
    long getPeriodMillis() {
	return periodMillis;
    }

    /**
     * Not in the RTSJ spec.
     * @return this objects nanoseconds period.
     */
    int getPeriodNanos() {
	return periodNanos;
    }

    /**
     * Not in the RTSJ spec.
     * @return the clock on which this objects period is based.
     */
    Clock getPeriodClock() {
	return periodClock;
    }

    /**
     * Returns a reference to the start time.
     * 
     * @return a reference to the start time.
     */ 
    public HighResolutionTime getStart() {
	return internalGetStart();
    }

    /**
     * Not in the RTSJ spec. Gets the time object without executing a copy.
     * @return a reference to the start time
     */
    synchronized HighResolutionTime internalGetStart() {
        return start;
    }

    /**
     * Checks if the new release parameters can be met by all affected
     * schedulers. If so, the new values are kept and true returned.
     * If one or more of the schedulers will not admit a change, the
     * original values are restored and false returned.
     * @param period the new value for this object's period.
     * @param cost the new value for this object's cost.
     * @param deadline the new value for this object's deadline.
     * @return true if the scheduler(s) accept the new release parameters.
     * @exception IllegalArgumentException if period is 
     * <code>null</code> or <code>period</code> <= 0 or 
     * <code>cost</code> or <code>deadline</code> is invalid.
     */
    public synchronized boolean setIfFeasible(RelativeTime period, 
                                              RelativeTime cost,
                                              RelativeTime deadline) {
        if (period == null) {
	    throw new IllegalArgumentException("null period");
	}
	checkPeriod(period);
	
	// No error is thrown for a null deadline, but it doesn't
	// change the rule that it must be > 0
	if (deadline == null) {
	    // A null deadline here becomes a copy of the new period, not the old default deadline.
	    deadline = new RelativeTime(period);
	}
	checkDeadline(deadline);

        if (cost == null) {
	    // A null cost means zero.
	    cost = new RelativeTime();
	}
	checkCost(cost);
	
	// Keep the original values so that they can be restored.
	RelativeTime savePeriod = internalGetPeriod();
	RelativeTime saveCost = internalGetCost();
	RelativeTime saveDeadline = internalGetDeadline();
	
	// internalSetPeriod and internalSetDeadline also ask each scheduler's validParameters and
	// throw if one rejects the value.
	internalSetPeriod(period);
	internalSetCost(cost);
	internalSetDeadline(deadline);


	// Now call setRelaseParametersIfFeasible on each affected scheduler
	// If all are OK, return true, otherwise restore the original 
	// PeriodicParameters back to this object's field and go through
	// the list of successfully updated schedulers and update
	// their values.
	synchronized (Scheduler.class) {
	    // Schedulers are updated one by one while holding the Scheduler class lock.
	    for (int count = 0; count <  schedSet.size(); count++) {
		SchedRefHolder s = schedSet.elementAt(count);
		if (!s.sched.setReleaseParametersIfFeasible(this, s.hash)) {
		    // Fail!  restore original state
		    internalSetPeriod(savePeriod);
		    internalSetCost(saveCost);
		    internalSetDeadline(saveDeadline);

		    // Walk backwards through all the schedulers and update
		    // them with the original parameters, if we can
		    count--;
		    while (count >= 0) {
			s = schedSet.elementAt(count);
			s.sched.setReleaseParametersIfFeasible(this, s.hash);
			count--;
		    }
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Sets a particular period as the new <code>period</code>.
     * 
     * @param period
     *            A relative time interval specifying the new period.
     * 
     * @throws IllegalArgumentException
     *             if the <code>period</code> parameter is null, not positive,
     *             or unacceptable to a scheduler of the schedulable object.
     */
    public void setPeriod(RelativeTime period) {
	internalSetPeriod(period);
    }

    /**
     * Internal interface to set the value of the period.
     * @param period the new value for this <code>PeriodicParameters</code> object.
     * @throws IllegalArgumentException if period is null or <= 0
     */
    synchronized void internalSetPeriod(RelativeTime period) {
	checkPeriod(period);

	// The scratch copy is cloned on first use and reused afterwards. Reuse copies every current
	// field into it, so it matches this object except for the new period.
	if (temporaryPP == null) {
	    temporaryPP = (PeriodicParameters) clone();
	    temporaryPP.internalSetPeriodNoCheck(period);
	} else {
	    // The new period is present, but the other values must
	    // be reset
	    temporaryPP.internalSetPeriodNoCheck(period);
	    temporaryPP.internalSetDeadlineNoCheck(deadline);
	    temporaryPP.internalSetCostNoCheck(cost);
	    temporaryPP.internalSetStartNoCheck(start);
	    temporaryPP.overrunHandler = overrunHandler;
	    temporaryPP.internalSetMissHandlerUnchecked(missHandler);
	}

	// Schedulers validate the scratch copy, so this object is unchanged if one of them rejects the
	// period.
	for (int i = 0; i < schedSet.size(); i++) {
	    if (!schedSet.elementAt(i).sched.validParameters(temporaryPP)) {
		throw new IllegalArgumentException("Scheduler does not accept the changed period");
	    }
	}

	// The period is committed only after every scheduler accepts it.
	internalSetPeriodNoCheck(period);
	// The default deadline follows the period.
	defaultDeadline = period;
	updateSchedulables();
    }

    /**
     * Internal interface for setting the value of deadline. A null
     * deadline means the default deadline.
     * @exception IllegalArgumentException if newDeadline is invalid or a 
     * scheduler associated with the schedulable does not accept the new value.
     */
    synchronized void internalSetDeadline(RelativeTime newDeadline) {
	if (newDeadline == null) {
	    // A null deadline means a copy of the default deadline, which is the current period.
	    newDeadline = new RelativeTime(defaultDeadline);
	}
	checkDeadline(newDeadline);

	if (temporaryPP == null) {
	    temporaryPP = (PeriodicParameters) clone();
	    temporaryPP.internalSetDeadlineNoCheck(newDeadline);
	} else {
	    // The new deadline is present, but the other values must
	    // be reset
	    temporaryPP.internalSetPeriodNoCheck(period);
	    temporaryPP.internalSetDeadlineNoCheck(newDeadline);
	    temporaryPP.internalSetCostNoCheck(cost);
	    temporaryPP.internalSetStartNoCheck(start);
	    temporaryPP.overrunHandler = overrunHandler;
	    temporaryPP.internalSetMissHandlerUnchecked(missHandler);
	}

	for (int i = 0; i < schedSet.size(); i++) {
	    if (!schedSet.elementAt(i).sched.validParameters(temporaryPP)) {
		throw new IllegalArgumentException("A scheduler does not accept the changed deadline");
	    }
	}

	internalSetDeadlineNoCheck(newDeadline);

	// After the deadline is committed, the affected schedulables are updated.
	updateSchedulables();
    }

    /**
     * Sets a particular time as the new start time.
     * 
     * @param start
     *            A time instance specifying the absolute start time, or a
     *            relative time instance. A null value means a zero relative
     *            start time.
     */
    public void setStart(HighResolutionTime start) {
	internalSetStart(start);

    }

    /**
     * Internal method to set this PeriodicParameters's start parameter.
     * @param newStart the new start time value.
     */
    synchronized void internalSetStart(HighResolutionTime newStart) {
	// A null start means a zero relative start, as in the constructor.
	if (newStart == null) {
	    internalSetStartNoCheck(new RelativeTime(0, 0));
	} else {
	    internalSetStartNoCheck(newStart);
	}
    }

    /**
     * Not in the RTSJ spec.  Sets the period without checking it.
     */
    private void internalSetPeriodNoCheck(RelativeTime newPeriod) {
	// The millisecond, nanosecond and clock values are copied now. Later changes to newPeriod
	// reach only the period field.
	periodMillis = newPeriod.getMilliseconds();
	periodNanos = newPeriod.getNanoseconds();

	periodClock = newPeriod.getClock();

	period = newPeriod;
    }

    /**
     * Not in the RTSJ spec.  Sets the start time without checking it.
     */
    private void internalSetStartNoCheck(HighResolutionTime newStart) {
        startMillis = newStart.getMilliseconds();
	startNanos = newStart.getNanoseconds();

	startClock = newStart.getClock();

	// Whether the start is absolute is decided by its runtime type.
	startAbsolute = (newStart instanceof AbsoluteTime);

	start = newStart;
    }

    public String toString() {
        return "PeriodicParameters" + " " +
	    "Start = " + start + " " +
	    "Period = " + period + " " +
	    "Deadline = " + deadline + " " +
	    "Overrun handler = " + overrunHandler + " " +
	    "Miss handler = " + missHandler;
    }
}
