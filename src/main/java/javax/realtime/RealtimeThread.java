package javax.realtime;

import com.obdeto.AsyncOREvent;

/**
 * A thread that is subject to temporal scheduling constraints, carrying
 * scheduling, release, memory and processing group parameters and an initial
 * memory area.
 */

public class RealtimeThread extends java.lang.Thread implements Schedulable {
    private boolean blockOnWaitForNextPeriod = false;
    private long execEnv = 0;
    private int initStackIndex = 0;
    // The creator's stack as start() saw it; the VM copies it into the new thread's stack.
    private MemoryArea[] startStack;
    private boolean setParentForInitMA = false;  
    private boolean thisThreadServesAnAEH;
    boolean fireAble = false;
    private long topScopeRef = 0;
    private boolean first = true;
    int RTPriority = 0;
    Scheduler scheduler = null;
    SchedulingParameters scheduling = null;
    ReleaseParameters releaseParameters = null;
    MemoryParameters memoryParameters = null;
    /**
     * Evaluated in the creating thread before the constructor body runs; the constructor then
     * replaces it with the initial memory area.
     */
    MemoryArea memoryArea = getCurrentMemoryArea();
    ProcessingGroupParameters groupParameters = null;
    Runnable logic = null;
    // cached from the release parameters when the miss handler is installed
    boolean hasMissHandler = false; 
    private boolean pending = false;
    private long startOfPeriodMicros = 0;
    private boolean scopeDaemon = false;
    long enforcementEventsProcessed = 0;
    /**
     * Guards reads of the native deadline-miss count.
     */
    Object deadlineMissLock = new Object();
    /**
     * Misses already consumed by waitForNextPeriod; a miss is pending while the native count is
     * larger than this.
     */
    long deadlineMissesProcessed = 0;
    long installedMissHandlerHash = 0;

    /**
     * True when the last waitForNextPeriod returned true; this decides whether the next false
     * return also advances the expected release.
     */
    private boolean lastWFNPtrue = true;

    private volatile long processedReleaseCount;
    private Timer deadlineTimer = null;
    private AbsoluteTime actualStartTime = new AbsoluteTime();
    private AbsoluteTime lastExpectedReleaseTime = new AbsoluteTime();
    int doInterruptibleDepth = 0;
    private AbsoluteTime absoluteStart = new AbsoluteTime();
    /**
     * Scratch times reused by sleep and setStateForReschedule to avoid allocation; each use
     * overwrites them, so no value survives across calls.
     */
    AbsoluteTime at = new AbsoluteTime();
    RelativeTime rt = new RelativeTime();
    private int sdDepth = 0;
    private Object fireLock = new Object();
    private boolean returnedFromRun = false;
    /**
     * One shared instance, recognized by identity rather than by its message.
     */
    private static RuntimeException quietAehException = new RuntimeException("javax.realtime.quietAEH");
    /**
     * While above zero, waitForNextPeriod blocks; each deschedulePeriodic raises it by one and
     * each schedulePeriodic lowers it by one.
     */
    private int periodicBlockCount = 0;
    /**
     * Monitor for arrivals, given priority inheritance in the constructor.
     */
    private Lock arrival;
    private long previousArrival = 0;
    /**
     * Arrivals notified but not yet consumed, so a notify that comes before the wait is not lost.
     */
    private int arrivalCount = 0;

    /**
     * Increments or decrements the scope daemon depth. The scope daemon state
     * only changes when the depth reaches 1 or 0.
     * 
     * @param value
     * @return the new depth
     */
    int setScopeDaemon(boolean value) {
        // Calls nest: true, true, false give depths 1, 2, 1, and the first and third calls each
        // pass their own value to changeSDState; a false at depth 1 brings it to 0 and clears the
        // state.
        if (value) {
            ++sdDepth;
        } else {
            --sdDepth;
        }
        if (sdDepth == 1 | sdDepth == 0) { // these are the only two cases that
                                           // can cause a change
            changeSDState(value);
            scopeDaemon = value;
        }
        return sdDepth;
    }

    final boolean getScopeDaemon() {
        return scopeDaemon;
    }

    /**
     * @return the current scope daemon state of this thread.
     */
    final boolean isScopeDaemon() {
        return scopeDaemon;
    }

    /**
     * Returns false for <tt>mem</tt> if it is this thread's initial memory
     * area and its parent was set for it; otherwise the scope daemon state.
     */
    final boolean isScopeDaemon(ScopedMemory mem) {
	// While the parent of its initial area is set for this thread, it never counts as a scope
	// daemon of that area.
	return ((mem == getMemoryArea() && setParentForInitMA)
		? false : isScopeDaemon());
    }

    /**
     * Informs every ScopedMemory on this thread's memory area stack that the
     * resident thread changed its scope daemon state.
     * 
     * @param sdState
     */
    private void changeSDState(boolean sdState) {
        // Turning the daemon state on for a live thread is only allowed from the thread itself;
        // turning it off may come from any thread.
        if (sdState && isAlive() && Thread.currentThread() != this)
            throw new RuntimeException("changeSDState, must be called by the thread itself");
        // A thread that is not alive skips the notification; setScopeDaemon still records the
        // flag.
        if (!isAlive()) return;
        // Walks from the innermost area outward; non-scoped areas are skipped.
        for (int i = getMemoryAreaStackDepth1(execEnv) - 1; i >= 0; i--) {
            MemoryArea mem = getOuterMemoryArea1(execEnv, i);
            if (mem instanceof ScopedMemory) {
                ScopedMemory smem = (ScopedMemory) mem;
                smem.residentChangedScopeDaemonState(sdState);
            }
        }
    }

    /***************************************************************************
     * Begin AEH code
     **************************************************************************/
    static boolean isQuietAehException(RuntimeException re) {
        // Identity test against the shared sentinel; any other RuntimeException, even with the
        // same message, is not quiet.
        return re == RealtimeThread.quietAehException;
    }

    /**
     * Called to indicate whether the associated AEH is currently enabled to
     * "fire". Threads waiting in {@link #waitTilFireable} are woken when it
     * becomes fireable.
     * 
     * @param ok
     */
    final void setFireable(boolean ok) {
        // Only threads whose initial-area parent was set take part in the fireable handshake.
        if (setParentForInitMA) {
            synchronized (fireLock) {
                this.fireAble = ok;
                if (ok)
                    fireLock.notifyAll();
            }
        }
        // releaseParameters is never null after construction, since a null argument is replaced by
        // defaults.
        if (releaseParameters.hasMissHandler())
            makeHandlersFireable(ok);
        // Disabling throws the sentinel after the handlers are detached, unwinding the handler's
        // run so handleAehExit can park it.
        if (setParentForInitMA && !ok) throw quietAehException;
    }

    void makeHandlersFireable(boolean ok) {
	// Disabling detaches the handler from the deadline event and clears the installed hash, so a
	// later update reinstalls it.
	if (!ok) {
	    if (releaseParameters.hasMissHandler()) {
		if (deadlineEvent != null) {
		    deadlineEvent.setHandler(null);
		    installedMissHandlerHash = 0;
		}
	    }

	} else {
	    // Requires deadlineEvent to exist, since updateMissHandlerFromReleaseParameters
	    // dereferences it.
	    updateMissHandlerFromReleaseParameters();
	}
    }

    /**
     * @return true iff setFireable(true) was called more recently than
     *         setFireable(false)
     */
    final boolean isFireable() {
        return fireAble;
    }

    /**
     * Returns true after parking on the sentinel until fireable again; false tells the caller the
     * exception is a real failure.
     */
    boolean handleAehExit(RuntimeException rte)
            throws InterruptedException {
        if (RealtimeThread.isQuietAehException(rte)) {
            synchronized (fireLock) {
                // Set before waiting so waitTilNotFireable can see that run has returned.
                returnedFromRun = true;
                fireLock.notifyAll();
            }
            waitTilFireable();
            synchronized (fireLock) {
                returnedFromRun = false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks until the thread becomes fireable. Returns at once if the parent
     * of the initial memory area was not set for this thread.
     */
    void waitTilFireable() throws InterruptedException {
        if (setParentForInitMA) {
            synchronized (fireLock) {
                // The loop rechecks after every wakeup, including spurious ones and notifications
                // meant for waitTilNotFireable.
                while (!isFireable()) {
                    fireLock.wait();
                }
            }
        }
    }

    /**
     * Blocks until the handler has returned from run by throwing
     * RealtimeThread.quietAehException.
     */
    void waitTilNotFireable() {
        if (setParentForInitMA) {
            synchronized (fireLock) {
                while (!returnedFromRun) { // No need to call isFireable just
                                           // yet because we could be snatched
                                           // away by the kernel after asserting
                                           // returnedFromRun but before
                                           // setFireable(false)
                    try {
                        fireLock.wait();
                    } catch (java.lang.InterruptedException ie) {
                        // Interrupts are ignored while the handler thread lives; once it has died,
                        // a RuntimeException is thrown instead of waiting on.
                        if (isAlive()) continue;
                         throw new java.lang.RuntimeException("AEH server thread terminated unexpectedly");
                    }
                }
            }
        }
    }

    final long getDeadlinesMissed() {
	synchronized (deadlineMissLock) {
	    return deadlineMissed0(execEnv);
	}
    }

    /**
     * Returns true iff the number of deadlines missed exceeds the number of
     * deadline misses processed.
     */
    private boolean deadlineMissOccurred() {
        return getDeadlinesMissed() > deadlineMissesProcessed;
    }

    /**
     * Synchronize deadlinesProcessed with deadlinesMissed.
     */
    private void resetDeadlineMissesProcessed() {
        // Marks every miss counted so far as processed, so earlier misses are not reported again.
        deadlineMissesProcessed = getDeadlinesMissed();
    }

    private void setExecEnv(int ee) {
        if (ee == 0)
            System.err.println("Setting RealtimeThread.ee to 0");
        this.execEnv = ee;
        // Every bound parameter object and the deadline event are rebound to the new environment.
        if (scheduling instanceof PriorityParameters) {
            ((PriorityParameters) scheduling).bind(this);
        }
        if (releaseParameters != null) {
            releaseParameters.bind(this);
        }
        if (memoryParameters != null) {
            memoryParameters.bind(this);
        }
        if (groupParameters != null) {
            groupParameters.bind(this);
        }
        if (deadlineEvent != null) {
            deadlineEvent.setEE(ee);
        }
    }

    /**
     * Retrieve the execution-environment pointer.
     */
    final long getExecEnv() {
        return execEnv;
    }

    /**
     * Set from the scheduling parameters if they are
     * {@link PriorityParameters}; 0 otherwise.
     */
    final int getRTPriority() {
        return RTPriority;
    }

    /**
     * Deadline of the current release parameters.
     */
    final long getDeadlineMillis() {
        return releaseParameters.deadlineMillis;
    }

    final int getDeadlineNanos() {
        return releaseParameters.deadlineNanos;
    }

    final long getPeriodMillis() {
        // Periodic gives the period, sporadic the minimum interarrival, anything else 0; any
        // exception also yields 0.
        try {
            if (releaseParameters != null
                    && releaseParameters instanceof PeriodicParameters)
                return ((PeriodicParameters) releaseParameters).periodMillis;
            else
                return releaseParameters instanceof SporadicParameters ? ((SporadicParameters) releaseParameters).mitMillis
                    : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    final int getPeriodNanos() {
        try {
            if (releaseParameters != null
                    && releaseParameters instanceof PeriodicParameters)
                return ((PeriodicParameters) releaseParameters).periodNanos;
            else
                return releaseParameters instanceof SporadicParameters ? ((SporadicParameters) releaseParameters).mitNanos
                        : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Creates a new <tt>RealtimeThread</tt> with default parameters provided by
     * the system.
     * 
     */
    public RealtimeThread() {
        this(null, null, null, null, null, null);
    }

    /**
     * Creates a new <tt>RealtimeThread</tt> with the specified scheduling and
     * default parameters provided by the system.
     * 
     * @param scheduling
     *                contains the scheduling values or null such that it has the
     *                same value as the scheduling parameters of the current
     *                realtime thread.
     */
    public RealtimeThread(SchedulingParameters scheduling) {
        this(scheduling, null, null, null, null, null);
    }

    public RealtimeThread(SchedulingParameters scheduling,
            ReleaseParameters release) {
        this(scheduling, release, null, null, null, null);
    }

    public RealtimeThread(SchedulingParameters scheduling,
            ReleaseParameters release, MemoryParameters memory, MemoryArea area,
            ProcessingGroupParameters group, Runnable logic) {
        this(scheduling, release, memory, area, group, logic, false, false);
    }

    /**
     * @param scheduling
     *                specifies the scheduling values.
     * @param release
     *                specifies the release values.
     * @param memory
     *                specifies the memory values.
     * @param area
     *                if null, the memory area in which this thread is
     *                allocated becomes its initial memory area; otherwise this
     *                area does.
     * @param group
     *                specifies the group values.
     * @param logic
     *                specifies the logic values.
     * @param daemon
     *                passed to <code>setScopeDaemon</code> of this thread.
     * @param thisThreadServesAnAEH
     *                true if this thread serves an async event handler.
     */
    RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release,
            MemoryParameters memory, MemoryArea area,
            ProcessingGroupParameters group, Runnable logic, boolean daemon,
            boolean thisThreadServesAnAEH) {
	super(logic);
        RealtimeThread currentThread = null;
	Thread runningThread = Thread.currentThread();
	this.thisThreadServesAnAEH = thisThreadServesAnAEH;
        
        if (runningThread instanceof RealtimeThread) {
	    currentThread = (RealtimeThread) runningThread;
            // The scheduler is inherited from a realtime creator, otherwise the default scheduler
            // is used.
            scheduler = currentThread.getScheduler();
        } else
            scheduler = Scheduler.getDefaultScheduler();

        // if scheduling was null, use a clone of the creator's scheduling
        // parameters
        if (scheduling == null && currentThread != null) {
	    // Cloned so later changes by the creator to its own parameters do not reach this thread.
	    scheduling = (SchedulingParameters) currentThread.getSchedulingParameters().clone();
        }
        try{
            // scheduler is already set, so the null-argument defaulting in these setters checks
            // against it.
            internalSetSchedulingParameters(scheduling);
            internalSetReleaseParameters(release);
            this.memoryParameters = memory;
            // Created here so waitForArrival and notifyArrival can use it; priority inheritance
            // applies to its monitor.
            arrival = new Lock();
            MonitorControl.setMonitorControl(arrival, PriorityInheritance.instance());
            // memoryParameters are optional.
            if (memoryParameters != null) {
                memoryParameters.checkReversePtr = this;
                memoryParameters.checkReversePtr = null;
                memoryParameters.bind(this);
            }
            // The thread is not alive yet, so this only records the depth and the flag. A false
            // leaves the depth at 0, so the first true and false later turn it on and off.
            if (daemon)
                setScopeDaemon(daemon);
	    MemoryArea entryArea = MemoryArea.getMemoryArea(this);
	    // A scoped entry area supplies its native info as the top scope reference; otherwise it is
	    // 0.
	    setTopScopeRef(entryArea instanceof ScopedMemory ? entryArea.getNativeInfoRef() : 0);
	    if (area == null) {
		memoryArea = entryArea; 
	    } else {
		memoryArea = area;
		// A distinct scoped initial area takes the entry area as parent; a refused parent is a
		// single-parent-rule violation.
		if (area != entryArea && area instanceof ScopedMemory) {
		    if (!((ScopedMemory) area).setParent(entryArea instanceof ScopedMemory ? entryArea.getNativeInfoRef() : 0))
			throw new ScopedCycleException("Single parent rule violation for initial memory area");
		    // Enables the fireable handshake and keeps the parent lock until start or finalize
		    // releases it.
		    setParentForInitMA = true;
		    ((ScopedMemory) memoryArea).setInitialMemoryParentLock(true);
		}
            }
            this.groupParameters = group;
            //processingGroupParameters are optional.
            if (groupParameters != null){
                groupParameters.checkReversePtr = this;
                groupParameters.checkReversePtr = null;
                groupParameters.bind(this);
            }
            this.logic = logic;
        }catch(RuntimeException re){
            // Undoes bindings made so far, so a failed construction leaves no parameter object
            // bound to this thread.
            unbindParameterObjects();
            throw re;
        }
    }

    /**
     * @param releaseParams
     * @return false if the parameters are null, the deadline is negative, or
     *         the deadline is <code>Long.MAX_VALUE</code> milliseconds and
     *         <code>999999</code> nanoseconds, which signifies no deadline;
     *         true otherwise.
     */
    private static boolean isRealDeadline(ReleaseParameters releaseParams) {
        if (releaseParams == null) return false;
        if (releaseParams.deadlineMillis < 0) return false;
        if (releaseParams.deadlineMillis == Long.MAX_VALUE
		&& releaseParams.deadlineNanos == AperiodicParameters.DEFAULT_DEADLINE_NS) return false;
        return true;
    }

    AsyncDMEvent deadlineEvent = null;
    private AsyncOREvent overrunEvent = null;

    private AsyncDMEvent createDMEvent() {
        return (new AsyncDMEvent(this));
    }

    /***************************************************************************
     * Methods from the Schedulable interface
     **************************************************************************/
    /**
     * Adds this <tt>RealtimeThread</tt> to the feasibility set of its
     * scheduler.
     * 
     * @return the result of the scheduler's addToFeasibility.
     */
    public boolean addToFeasibility() {
        return scheduler.addToFeasibility(this);
    }

    /**
     * Sets the memory, release and process group parameters if the current set
     * of schedulable objects, with this modification, are schedulable according
     * to the scheduler.
     * 
     * @param release
     *                new release parameters for this thread.
     * @param memory
     *                new memory parameters for this thread.
     * @param group
     *                new process group parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setIfFeasible(ReleaseParameters release,
	    MemoryParameters memory, ProcessingGroupParameters group) {

	// These overloads fill the unspecified parameters with the current ones; the scheduler makes
	// the decision.
	return setIfFeasible(scheduling, release, memory, group);
    }

    /**
     * Sets the release and process group parameters if the current set of
     * schedulable objects, with this modification, are schedulable according to
     * the scheduler.
     * 
     * @param release
     *                new release parameters for this thread.
     * @param group
     *                new process group parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setIfFeasible(ReleaseParameters release,
	    ProcessingGroupParameters group) {

	return setIfFeasible(scheduling, release, memoryParameters, group);
    }

    /**
     * Sets the release and memory parameters if the current set of schedulable
     * objects, with this modification, are schedulable according to the
     * scheduler.
     * 
     * @param release
     *                new release parameters for this thread.
     * @param memory
     *                new memory parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setIfFeasible(ReleaseParameters release,
	    MemoryParameters memory) {

	return setIfFeasible(scheduling, release, memory, groupParameters);
    }

    /**
     * Sets the scheduling, memory and release parameters if the current set of
     * schedulable objects, with this modification, are schedulable according to
     * the scheduler.
     * 
     * @param scheduling
     *                new scheduling parameters for this thread.
     * @param release
     *                new release parameters for this thread.
     * @param memory
     *                new memory parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setIfFeasible(SchedulingParameters scheduling,
	    ReleaseParameters release, MemoryParameters memory) {

	return setIfFeasible(scheduling, release, memory, groupParameters);
    }

    /**
     * Sets the scheduling, release, memory and process group parameters if the
     * current set of schedulable objects, with this modification, are
     * schedulable according to the scheduler.
     * 
     * @param scheduling
     *                new scheduling parameters for this thread.
     * @param release
     *                new release parameters for this thread.
     * @param memory
     *                new memory parameters for this thread.
     * @param group
     *                new process group parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setIfFeasible(SchedulingParameters scheduling,
	    ReleaseParameters release, MemoryParameters memory,
	    ProcessingGroupParameters group) {

	// Without a scheduler nothing is changed and false is returned.
	if (scheduler != null) {
	    return scheduler.setIfFeasible(this, scheduling, release, memory, group);
	}

	return false;
    }

    /**
     * Sets the process group parameters if the current set of schedulable
     * objects, with this modification, are schedulable according to the
     * scheduler.
     * 
     * @param group
     *                new process group parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setProcessingGroupParametersIfFeasible(
	    ProcessingGroupParameters group) {

	return setIfFeasible(releaseParameters, memoryParameters, group);
    }

    /**
     * Sets the scheduling parameters if the current set of schedulable objects,
     * with this modification, are schedulable according to the scheduler.
     * 
     * @param scheduling
     *                new scheduling parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setSchedulingParametersIfFeasible(
	    SchedulingParameters scheduling) {

	return setIfFeasible(scheduling, releaseParameters, memoryParameters, groupParameters);
    }

    /**
     * Sets the release parameters if the current set of schedulable objects,
     * with this modification, are schedulable according to the scheduler.
     * 
     * @param release
     *                new release parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setReleaseParametersIfFeasible(
	    ReleaseParameters release) {

	return setIfFeasible(release, memoryParameters, groupParameters);
    }

    /**
     * Sets the memory parameters if the current set of schedulable objects,
     * with this modification, are schedulable according to the scheduler.
     * 
     * @param memory
     *                new memory parameters for this thread.
     * @return true if the values were set, false otherwise.
     */
    public boolean setMemoryParametersIfFeasible(
	    MemoryParameters memory) {

	return setIfFeasible(releaseParameters, memory, groupParameters);
    }

    /**
     * If the current set of Schedulable is schedulable (according to the
     * schedule test mechanism of the Scheduler) with the addition of this
     * <tt>RealtimeThread</tt>, then it is added; otherwise it is removed
     * again.
     * 
     * @return true if addition succeeded, false otherwise.
     */
    public boolean addIfFeasible() {
	return internalAddIfFeasible();
    }

    final boolean internalAddIfFeasible() {
        if (scheduler != null){
            // Held across add, test and undo so these steps are not interleaved with other callers
            // that lock the scheduler.
            synchronized(scheduler){
                scheduler.addToFeasibility(this);
                if (!scheduler.isFeasible()){
                    scheduler.removeFromFeasibility(this);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @return the current thread as a <tt>RealtimeThread</tt>.
     * @throws ClassCastException
     *                 if the current thread is not a <tt>RealtimeThread</tt>.
     */
    public static RealtimeThread currentRealtimeThread() throws ClassCastException {
        return (RealtimeThread) Thread.currentThread();
    }

    /**
     * Pause the thread from waiting for next release.
     */
    public void deschedulePeriodic() {
	internalDeschedulePeriodic();
    }

    /**
     * Only periodic threads are blocked; calls nest, and each needs its own schedulePeriodic.
     */
    synchronized void internalDeschedulePeriodic(){
        if (releaseParameters instanceof PeriodicParameters){
            periodicBlockCount++;
        }
    }

    /**
     * While this count is above zero, waitForNextPeriod blocks.
     * 
     * @return
     */
    private synchronized int getPeriodicBlockCount() {
	return periodicBlockCount;
    }

    /**
     * Returns the initial <tt>MemoryArea</tt> of this
     * <tt>RealtimeThread</tt>, assigned to it at creation.
     * 
     * @return the memory area as described above.
     */
    public MemoryArea getMemoryArea() {
	return memoryArea;
    }

    public MemoryParameters getMemoryParameters() {
        return memoryParameters;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
        return groupParameters;
    }

    public ReleaseParameters getReleaseParameters() {
	return releaseParameters;
    }

    public Scheduler getScheduler() {
	return scheduler;
    }

    public SchedulingParameters getSchedulingParameters() {
	return scheduling;
    }

    /**
     * Posts the generic asynchronously interrupted exception to this thread
     * if it is alive, then interrupts it as a plain thread.
     */
    public void interrupt() {
        synchronized (this) {
            // The generic interrupted exception is posted only to a live thread; the plain
            // interrupt always follows.
            if (isAlive()) AsynchronouslyInterruptedException.getGeneric().postAIE(this);
            super.interrupt();

        }
    }

    /**
     * @return <code>true</code> if the removeFromFeasibility was successful;
     *         <code>false</code> otherwise.
     */
    public boolean removeFromFeasibility() {
        return scheduler.removeFromFeasibility(this);
    }

    /**
     * Removes self from the feasibility set, shuts down the deadline timer and
     * deadline event if present, and unbinds the parameter objects.
     */
    private void finishNativeThread() {
        try {
            // Leaves the feasibility set before stopping timers; any failure is printed and the
            // remaining steps are skipped.
            scheduler.removeFromFeasibility(this);
            if (deadlineTimer != null) {
                deadlineTimer.shutdown();
                deadlineTimer = null;
            }
            if (deadlineEvent != null) {
                deadlineEvent.shutdown();
                deadlineEvent = null;
            }
            unbindParameterObjects();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * unbinds all bindable parameters associated with this realtime thread.
     */
    private void unbindParameterObjects(){
        if (scheduling instanceof PriorityParameters) {
            ((PriorityParameters)scheduling).unbind(this);
        }
        if (releaseParameters != null){
            releaseParameters.unbind(this);
        }
        if (memoryParameters != null){
            memoryParameters.unbind(this);
        }
        if (groupParameters != null){
            groupParameters.unbind(this);
        }

    }

    /**
     * Resumes the release of the task based upon its
     * <tt>ReleaseParameters</tt>.
     */
    public void schedulePeriodic() {
        internalSchedulePeriodic();
    }

    final synchronized void internalSchedulePeriodic(){
        // Requires periodic release parameters, because setStateForReschedule casts to them; the
        // expected release is realigned before unblocking.
        setStateForReschedule();
        // A thread that was not descheduled stays unblocked, and the count never goes below 0.
        if (periodicBlockCount > 0)
            periodicBlockCount--;
        // Wakes waitForNextPeriod, which waits on this thread's monitor; a sleep of this thread
        // on the same monitor goes back to waiting.
        notifyAll();
    }

    public void setMemoryParameters(MemoryParameters p) {
        internalSetMemoryParameters(p);
    }

    final void internalSetMemoryParameters(MemoryParameters mp){
	if (mp != null) {
	    mp.checkReversePtr = this;
	}
        // The old parameters are unbound before the new ones are bound; passing null only unbinds.
        if (memoryParameters != null) {
            memoryParameters.unbind(this);
        }
	memoryParameters = mp;
        if (memoryParameters != null) {
            memoryParameters.bind(this);
        }
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters p) {
	internalSetProcessingGroupParameters(p);
    }

    final void internalSetProcessingGroupParameters(ProcessingGroupParameters pgp){
        if (groupParameters != null) {
            groupParameters.unbind(this);
        }
	groupParameters = pgp;
        if (groupParameters != null) {
            groupParameters.bind(this);
        }
    }

    /**
     * Changes the ReleaseParameters of this Schedulable to the
     * <tt>ReleaseParameters</tt> in the argument.
     * 
     * @param p
     *                the ReleaseParameters to be associated with this
     *                Schedulable.
     */
    public void setReleaseParameters(ReleaseParameters p) {
	internalSetReleaseParameters(p);
    }

    final void internalSetReleaseParameters(ReleaseParameters rp) {
        // A null argument is replaced by the PriorityScheduler defaults, so releaseParameters is
        // never left null.
        if (rp == null) {
            if (!( scheduler instanceof  PriorityScheduler))
                System.err.println("null ReleaseParameters passed and scheduler is not PriorityScheduler.\nUsing PriorityScheduler defaults, results may be unpredictable.");
            MemoryArea mem = MemoryArea.getMemoryArea(this);
            long curArea = 0;
            long parent = 0;
            synchronized(this){
                // The defaults are fetched inside this thread's memory area; the finally always
                // restores the previous area.
                curArea = mem.executeInAreaBeginWrapper();
                parent = mem.getSavedParent();
            }
            try{
                rp = PriorityScheduler.instance().getDefaultReleaseParameters();
            } finally{
                MemoryArea.executeInAreaEndWrapper(curArea,parent);
            }
        } else if ( !(rp instanceof NoDeadlineParams))
            rp.checkReversePtr = this;
        if (releaseParameters != null) {
            releaseParameters.unbind(this);
        }
	releaseParameters = rp;
        releaseParameters.bind(this);
        // An admitted thread's feasibility entry takes the new values.
        releaseParameters.updateSchedulables();
    }

    /**
     * Changes the scheduler of this Schedulable to the <tt>Scheduler</tt>
     * in the argument and sets the SchedulingParameters, ReleaseParameters,
     * MemoryParameters and ProcessingGroupParameters to the objects in the
     * argument.
     * 
     * @param scheduler
     *                the Scheduler to be associated with this Schedulable. if
     *                scheduler argument is null it throws a exception.
     * @param scheduling
     *                the SchedulingParameters to be associated with this
     *                Schedulable. if scheduling argument is null it keeps the
     *                current SchedulingParameters unchanged.
     * @param release
     *                the ReleaseParameters to be associated with this
     *                Schedulable. if release argument is null it keeps the
     *                current ReleaseParameters unchanged.
     * @param memory
     *                the MemoryParameters to be associated with this
     *                Schedulable. if memory argument is null it keeps the
     *                current MemoryParameters unchanged.
     * @param group
     *                the ProcessingGroupParameters to be associated with this
     *                Schedulable. if group argument is null it keeps the
     *                current ProcessingGroupParameters unchanged.
     * @throws IllegalArgumentException
     *                 if scheduler is null.
     */
    public void setScheduler(Scheduler scheduler,
                         SchedulingParameters scheduling,
                         ReleaseParameters release,
                         MemoryParameters memory,
                         ProcessingGroupParameters group) {
	internalSetScheduler(scheduler, scheduling, release, memory, group);
    }

    final void internalSetScheduler(Scheduler scheduler,
                         SchedulingParameters scheduling,
                         ReleaseParameters release,
                         MemoryParameters memory,
                         ProcessingGroupParameters group) {
        // Null parameter arguments keep the current values.
        if (scheduler == null)
            throw new IllegalArgumentException("scheduler cannot be null");
        if (scheduling == null)
            scheduling = this.scheduling;
        if (release == null)
            release = releaseParameters;
        if (group == null)
            group = groupParameters;
        if (memory == null)
            memory = memoryParameters;
        // Leaves the old scheduler's feasibility set under its lock; nothing here adds the thread
        // to the new one.
        synchronized (this.scheduler) {
            this.scheduler.removeFromFeasibility(this);
        }
        synchronized (scheduler) {
            // The new scheduler is installed first so the setters below validate and default
            // against it.
            this.scheduler = scheduler;
            internalSetSchedulingParameters(scheduling);
            internalSetReleaseParameters(release);
            internalSetMemoryParameters(memory);
            internalSetProcessingGroupParameters(group);
        }
    }

    public void setScheduler(Scheduler scheduler) {
        internalSetScheduler(scheduler);
    }

    void internalSetScheduler(Scheduler scheduler) {
        internalSetScheduler(scheduler, null, null, null, null);
    }

    public void setSchedulingParameters(SchedulingParameters p) {
        internalSetSchedulingParameters(p);
    }

    final void internalSetSchedulingParameters(SchedulingParameters sp) {
        if (sp == null) {
            if (!( scheduler instanceof  PriorityScheduler))
                System.err.println("null SchedulingParameters passed and scheduler is not PriorityScheduler.\nUsing PriorityScheduler defaults, results may be unpredictable.");
            MemoryArea mem = MemoryArea.getMemoryArea(this);
            long curArea = 0;
            long parent = 0;
            synchronized(mem){
                curArea = mem.executeInAreaBeginWrapper();
                parent = mem.getSavedParent();
            }
            try{
                sp = PriorityScheduler.instance().getDefaultSchedulingParameters();
            } finally{
                MemoryArea.executeInAreaEndWrapper(curArea,parent);
            }
        } else if (PriorityScheduler.getMaxHeapPriorityParameters() != sp)
            sp.checkReversePtr = this;
        // Validated before the old parameters are unbound, so a rejected value leaves the thread
        // unchanged.
        if (scheduler instanceof PriorityScheduler && !((PriorityScheduler) scheduler).validParameters(sp))
            throw new IllegalArgumentException("Invalid priority parameters");
        if (scheduling instanceof PriorityParameters) {
            ((PriorityParameters) scheduling).unbind(this);
        }
        scheduling = sp;
        if (scheduling instanceof PriorityParameters) {
            PriorityParameters pp = (PriorityParameters) scheduling;
            pp.bind(this);
            int rtPriority = PriorityScheduler.priorityToRTPriority(pp.getPriority());
            // A negative mapped value means no realtime priority, and the plain Java priority is
            // used instead.
            if (rtPriority >= 0) {
                // A live thread is changed natively; otherwise the value is stored, and start
                // recomputes it anyway.
                if (isAlive())
                    setNativeRealtimePriority((int) execEnv, rtPriority, pp.getPriority());
                else
                    RTPriority = rtPriority;
            } else {
                super.setPriority(pp.getPriority());
            }
        }
    }

    /**
     * Sleeps the current realtime thread for a relative time or until an
     * absolute time measured on the given clock.
     */
    public static void sleep(Clock clock, HighResolutionTime time)
            throws InterruptedException, ClassCastException, IllegalArgumentException {
        RealtimeThread thd = currentRealtimeThread();
        if (time == null)
            throw new IllegalArgumentException("time parameter passed is null");
        if (time instanceof RelativeTime && RelativeTime.isNegative((RelativeTime) time))
            throw new IllegalArgumentException("Negative sleep time");
        // Uses the calling thread's own scratch times, so no allocation happens here.
        RelativeTime rt = thd.rt;
        AbsoluteTime at = thd.at;
        clock.getTime(at);
        long millis;
        int nanos;
        if (time instanceof AbsoluteTime) {
            // An absolute time becomes the time left on the given clock; a time in the past gives
            // a negative value and no wait.
            RelativeTime remaining = ((AbsoluteTime) time).subtract(at, rt);
            millis = remaining.getMilliseconds();
            nanos = remaining.getNanoseconds();
            if (RelativeTime.isZero(remaining)) return;
        } else {
            millis = time.getMilliseconds();
            nanos = time.getNanoseconds();
        }
        // Waits only for strictly positive spans: (0 ms, 0 ns) and negative millis return at once,
        // while (0 ms, 500000 ns) waits half a millisecond. The wait is on the thread's monitor,
        // so after a schedulePeriodic notify or a spurious wakeup it waits out the rest.
        if (millis >= 0 && (millis != 0 || nanos > 0)) {
            long end = System.nanoTime() + millis * 1000000L + nanos;
            synchronized (thd) {
                for (long left = end - System.nanoTime(); left > 0; left = end - System.nanoTime())
                    thd.wait(left / 1000000L, (int) (left % 1000000L));
            }
        }
    }

    public static void sleep(HighResolutionTime time) throws InterruptedException {
        sleep(Clock.getRealtimeClock(), time);
    }

    private long currentDeadlineMicros() {
        return startOfPeriodMicros
                + (releaseParameters.deadlineMillis * 1000 + releaseParameters.deadlineNanos / 1000);
    }

    private void markReleaseProcessed() {
        // Counts one release and moves the expected release one period on; requires periodic
        // parameters.
        processedReleaseCount++;
        lastExpectedReleaseTime.add(((PeriodicParameters) releaseParameters).periodMillis,
                ((PeriodicParameters) releaseParameters).periodNanos, lastExpectedReleaseTime);
    }

    /**
     * Moves the expected release time to the first period boundary after now,
     * counted from the actual start time.
     */
    private void setStateForReschedule() {
        // Example: start at 0 ms, period 10 ms, now 35 ms; 35000 µs gives 3 periods, so the
        // expected release starts at 30 ms, and since that is not after now, the loop moves it to
        // 40 ms with a count of 4.
        PeriodicParameters pp = (PeriodicParameters) releaseParameters;
        pp.periodClock.getTime(at);
        at.subtract(actualStartTime, rt);
        long elapsedMicros = rt.getMilliseconds() * 1000 + rt.getNanoseconds() / 1000;
        long periodMicros = pp.periodMillis * 1000 + pp.periodNanos / 1000;
        // A period under one microsecond makes periodMicros 0, and this division throws
        // ArithmeticException.
        long periods = elapsedMicros / periodMicros;
        long offsetMicros = periods * periodMicros;
        processedReleaseCount = periods;
        lastExpectedReleaseTime.set(actualStartTime);
        // The offset is split into ms and ns; for example, 12345 µs adds 12 ms and 345000 ns.
        lastExpectedReleaseTime.add(offsetMicros / 1000, (int) (offsetMicros % 1000 * 1000), lastExpectedReleaseTime);
        while (lastExpectedReleaseTime.compareTo(at) <= 0) {
            processedReleaseCount++;
            lastExpectedReleaseTime.add(pp.periodMillis, pp.periodNanos, lastExpectedReleaseTime);
        }
        // Misses during the descheduled time are treated as processed.
        resetDeadlineMissesProcessed();
    }

    public static boolean waitForNextPeriodInterruptible()
            throws IllegalThreadStateException, ClassCastException, InterruptedException {
        RealtimeThread thd = currentRealtimeThread();
        if (thd.releaseParameters != null && thd.releaseParameters instanceof PeriodicParameters) {
            while (true) {
                boolean missed = thd.deadlineMissOccurred();
                if (!missed && thd.getPeriodicBlockCount() <= 0) {
                    // Rechecked just before releasing; if a miss or a deschedule arrived in
                    // between, the loop starts over.
                    if (!thd.deadlineMissOccurred() && thd.getPeriodicBlockCount() <= 0) {
                        thd.emulateWaitForNextPeriod();
                        thd.markReleaseProcessed();
                        thd.lastWFNPtrue = true;
                        return true;
                    }
                    continue;
                }
                if (missed) {
                    // Consumes one miss per call, so several misses give several false returns.
                    thd.deadlineMissesProcessed++;
                    if (!thd.hasMissHandler) {
                        // The first false after a true return does not advance the expected
                        // release; each further consecutive false advances it by one period.
                        if (thd.lastWFNPtrue)
                            thd.lastWFNPtrue = false;
                        else
                            thd.markReleaseProcessed();
                        return false;
                    }
                    // With a miss handler, the thread blocks until schedulePeriodic is called.
                    thd.internalDeschedulePeriodic();
                }
                synchronized (thd) {
                    if (thd.getPeriodicBlockCount() > 0) {
                        try {
                            thd.wait();
                        } catch (InterruptedException ie) {
                            // An interrupt while blocked still counts a release before it is
                            // passed on.
                            thd.markReleaseProcessed();
                            throw ie;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Null or non-periodic release parameters end up here.
        throw new IllegalThreadStateException("waitForNextPeriod called on a non-periodic thread");
    }

    public static boolean waitForNextPeriod() throws ClassCastException, IllegalThreadStateException {
        while (true) {
            try {
                return waitForNextPeriodInterruptible();
            } catch (AsynchronouslyInterruptedException aie) {
                // The asynchronous interrupt is cleared and the wait retried; a plain interrupt is
                // ignored too.
                aie.clear();
            } catch (InterruptedException ie) {
                // not interruptible: keep waiting
            }
        }
    }

    private void emulateDMNotification() {
        if (isRealDeadline(releaseParameters)) {
            // The absolute deadline is measured from the actual start time.
            AbsoluteTime deadline = actualStartTime.add(getDeadlineMillis(), getDeadlineNanos(), null);
            // The event is created once; later calls only add timers.
            if (deadlineEvent == null) {
                deadlineEvent = createDMEvent();
                updateMissHandlerFromReleaseParameters();
            }
            deadlineTimer = new OneShotDeadlineTimer(this, deadline, null);
            deadlineTimer.lockAsScopeDaemon(true);
            deadlineTimer.start();
        }
    }

    private void emulateWaitForStartTime() {
        // Aperiodic threads start at once, with no start-time wait.
        if (releaseParameters instanceof AperiodicParameters) return;
        PeriodicParameters pp = (PeriodicParameters) releaseParameters;
        pp.getStart();
        // A relative start counts from now on the start clock; an absolute start that is already
        // past does not wait.
        if (!pp.startAbsolute) {
            rt.set(pp.startMillis, pp.startNanos, pp.startClock);
            rt.absolute(pp.startClock, absoluteStart);
            // An interrupted start wait is printed and the thread starts anyway.
            try {
                sleep(rt);
            } catch (Exception e) {
                System.out.println(" emulateWaitForStartTime: sleep interrupted: " + e);
            }
        } else {
            absoluteStart.set(pp.startMillis, pp.startNanos, pp.startClock);
            Clock.getRealtimeClock().getTime(at);
            if (absoluteStart.compareTo(at) > 0) {
                try {
                    sleep(absoluteStart);
                } catch (Exception e) {
                    System.out.println("emulateWaitForStartTime: hrStartTime sleep interrupted: " + e);
                }
            }
        }
        // The actual start is read after waiting, so a late wakeup shifts every later release; the
        // first release is one period after it.
        actualStartTime = pp.startClock.getTime(actualStartTime);
        lastExpectedReleaseTime = actualStartTime.add(pp.periodMillis, pp.periodNanos, lastExpectedReleaseTime);
    }

    private void emulateWaitForNextPeriod() throws InterruptedException {
        InterruptedException interrupted = null;
        // Stops the previous deadline timer before moving it to the next release's deadline.
        if (deadlineTimer != null)
            deadlineTimer.stop();
        if (lastExpectedReleaseTime == null) {
            preparePeriodic();
            long halfPeriod = (((PeriodicParameters) releaseParameters).periodMillis + 1) / 2;
            if (halfPeriod > 10)
                Thread.sleep(halfPeriod);
        }
        // Next deadline = next expected release + relative deadline; for example, a release at 40
        // ms with an 8 ms deadline puts the timer at 48 ms.
        lastExpectedReleaseTime.add(getDeadlineMillis(), getDeadlineNanos(), at);
        deadlineTimer.reschedule(at);
        deadlineTimer.start();
        try {
            sleep(lastExpectedReleaseTime);
        } catch (InterruptedException ie) {
            // Kept until the miss handler is refreshed, then rethrown.
            interrupted = ie;
        } catch (Exception e) {
            System.out.println("emulateWaitForNextPeriod: exception from sleep: " + e);
        }
        // A handler change on the release parameters is detected by hash and installed here.
        if (releaseParameters.hasMissHandler() && isRealDeadline(releaseParameters)) {
            if (deadlineEvent == null)
                emulateDMNotification();
            else if (installedMissHandlerHash != releaseParameters.getMissHandlerHash())
                updateMissHandlerFromReleaseParameters();
        }
        if (interrupted != null)
            throw interrupted;
    }

    void updateMissHandlerFromReleaseParameters() {
        deadlineEvent.setHandler(releaseParameters.getDeadlineMissHandler());
        hasMissHandler = releaseParameters.hasMissHandler();
        // Cached so a later hash mismatch shows that the handler changed.
        installedMissHandlerHash = releaseParameters.getMissHandlerHash();
    }

    private void preparePeriodic() {
        if (getReleaseParameters() != null && getReleaseParameters() instanceof PeriodicParameters) {
            emulateWaitForStartTime();
            emulateDMNotification();
        }
    }

    /**
     * Waits for an arrival; for sporadic parameters, also enforces the
     * minimum interarrival time.
     * 
     * @return false if the wait failed, true otherwise.
     */
    final boolean waitForArrival() {
        synchronized (arrival) {
            // The first call starts the interarrival clock.
            if (previousArrival == 0)
                previousArrival = System.currentTimeMillis();
            // Waits only when no arrival is pending; a pending one is consumed at once.
            while (arrivalCount == 0) {
                try {
                    arrival.wait();
                } catch (Exception e) {
                    // A failed wait, such as an interrupt, returns false without consuming an
                    // arrival.
                    return false;
                }
            }
            arrivalCount--;
        }
        if (releaseParameters != null && releaseParameters instanceof SporadicParameters) {
            long elapsed = System.currentTimeMillis() - previousArrival;
            long minInterarrival = ((SporadicParameters) releaseParameters).getMinimumInterarrival().getMilliseconds();
            // Enforces the minimum interarrival: with a 100 ms minimum and 30 ms elapsed, it
            // sleeps 70 ms; an interrupted sleep proceeds.
            if (elapsed < minInterarrival) {
                try {
                    Thread.sleep(minInterarrival - elapsed);
                } catch (Exception e) {
                    // proceed with the arrival
                }
            }
            // Only sporadic parameters update the previous arrival time.
            previousArrival = System.currentTimeMillis();
        }
        return true;
    }

    final void notifyArrival() {
        synchronized (arrival) {
            // Each notify adds one pending arrival, so a burst is consumed one per waitForArrival.
            arrivalCount++;
            arrival.notify();
        }
    }

    final long getTopScopeRef() {
        return topScopeRef;
    }

    final void setTopScopeRef(long topScopeRef) {
        this.topScopeRef = topScopeRef;
    }

    private void shutdown() {
        try {
            // Feasibility and timers are cleaned up before the memory areas are popped.
            finishNativeThread();
            MemoryArea mem = MemoryArea.getMemoryArea(this);
            // The scoped area is marked as exiting while the stack is popped, and unmarked
            // afterwards.
            if (mem instanceof ScopedMemory)
                ((ScopedMemory) mem).incrementSOExitingNow();
            // Pops until the native current memory area is null.
            for (MemoryArea area = mem; area != null; area = getCurrentMemoryArea0())
                area.popMemoryArea();
            if (mem instanceof ScopedMemory)
                ((ScopedMemory) mem).decrementSOExitingNow();
        } catch (Throwable t) {
            // Any failure is printed and swallowed so that thread exit continues.
            System.out.println("Exception during thread exit: " + t);
            t.printStackTrace();
        }
    }

    final void setPendingFalse() {
        pending = false;
    }

    final boolean getPending() {
        return pending;
    }

    private void setOverrunEvent(AsyncOREvent overrunEvent) {
        this.overrunEvent = overrunEvent;
    }

    private AsyncOREvent getOverrunEvent() {
        return overrunEvent;
    }

    private AsyncEventHandler getEffectiveOverrunHandler() {
        if (releaseParameters == null)
            return null;
        return releaseParameters.getCostOverrunHandler();
    }

    private AsyncEventHandler getEffectiveDeadlineHandler() {
        if (releaseParameters == null)
            return null;
        return releaseParameters.getDeadlineMissHandler();
    }

    /**
     * @return the current memory area, or the heap if there is none.
     */
    public static MemoryArea getCurrentMemoryArea() {
        MemoryArea current = getCurrentMemoryArea0();
        return current == null ? HeapMemory.instance() : current;
    }

    private static native MemoryArea getCurrentMemoryArea0();

    @Override
	public String toString() {
	// No separator is used: a hash of 12345 gives the class name directly followed by 12345.
	return getClass().getName() + this.hashCode();
    }

    public static int getInitialMemoryAreaIndex() {
        RealtimeThread thd = currentRealtimeThread();
        // implement getInitialMemoryAreaIndex by maintaining an int value for each RealtimeThread.
        int initialStackIndex = thd.getInitialMemoryAreaIndexOfThisThread();
        // An index equal to the depth passes this test, but getOuterMemoryArea then returns null
        // and the next check throws.
        if (initialStackIndex > getMemoryAreaStackDepth())
            throw new IllegalStateException("Scope stack is too small to include initial memory area index");
        else if (!thd.getMemoryArea().equals(getOuterMemoryArea(initialStackIndex)))
            throw new IllegalStateException("Initial Memory area not at expected location on stack "
                + initialStackIndex + ", " + getMemoryAreaLocation(thd.memoryArea) );
        else return initialStackIndex;
    }

    private int getInitialMemoryAreaIndexOfThisThread() {
        return initStackIndex;
    }

    /**
     * @return the number of bytes that the thread uses in its initial memory
     *         area when started.
     */
    private long getStartupMemEstimate() {
        // Periodic threads are assumed to need 500 bytes at start, others none.
        if (releaseParameters != null
                && releaseParameters instanceof PeriodicParameters) {
            return 500;
        } else {
            return 0;
        }
    }

    /**
     * Checks the memory limit, increments the reference counts of the scoped
     * memories on the stack up to the current area, and starts the thread.
     * If starting fails, the reference counts are decremented again.
     */
    @Override
	public void start() {
        if (memoryParameters != null) {
            long maxSizeMem = memoryParameters.getMaxMemoryArea();
            // NO_MAX means unlimited, so no check is made.
            if (maxSizeMem != MemoryParameters.NO_MAX) { // not "unlimited"
                long threadStartSizeMem = getStartupMemEstimate();
                if (maxSizeMem < threadStartSizeMem)
                    throw new OutOfMemoryError("The max allocation limit in the initial memory area is insufficient to start the thread.");
            }
        }

	MemoryArea current = MemoryArea.getMemoryArea(this);
        int top = 0;
	MemoryArea stack[] = null;
	// Only a scoped current area needs reference counts: every area from the bottom up to it, plus
	// a slot for a distinct initial area.
	if (current instanceof ScopedMemory) {
	    initStackIndex = getMemoryAreaLocation(current);
	    top = initStackIndex + 1;
	    if (memoryArea != null && !current.equals(memoryArea)) {
		++top;

	    }
	    stack = new MemoryArea[top];
	    getMemoryAreaStack(stack);
	    startStack = stack;
            for (int i = 0; i < top; i++) {
		if (stack[i] instanceof ScopedMemory)
		    ((ScopedMemory) stack[i]).nonLockingIncrementReferenceCount(isScopeDaemon());
		// Counting stops at the current area, inclusive.
		if (stack[i].equals(current)) break;
            }
	}
        // A distinct scoped initial area sits one place above the current area.
        if (memoryArea instanceof ScopedMemory && memoryArea != current ) {
	    initStackIndex++; top = initStackIndex + 1;
	    // Non-AEH threads release the parent lock now, which also turns the fireable handshake
	    // off; AEH server threads keep it.
	    if (!thisThreadServesAnAEH) {
		/*
		 * Threads serving an AEH keep the parent lock on the
		 * initial memory area.
		 */
		((ScopedMemory) memoryArea).setInitialMemoryParentLock(false);
		setParentForInitMA = false;
	    }
        }
	if (scheduling instanceof PriorityParameters) {
	    // Recomputed here so a priority set before start takes effect; the max-heap parameters do
	    // not move the heap threshold.
	    RTPriority = PriorityScheduler.priorityToRTPriority(((PriorityParameters) scheduling).getPriority());
	    if (scheduling != PriorityScheduler.getMaxHeapPriorityParameters())
		updateThresholdPriority(((PriorityParameters) scheduling).getPriority());
	}
        try {
            super.start();
            // The deadline miss handler is associated only after the thread has started.
            if (releaseParameters != null && releaseParameters.getDeadlineMissHandler() != null) {
                releaseParameters.getDeadlineMissHandler().aehImpl.associate();
            }
        } catch (Throwable t) {
	    t.printStackTrace();
	    // Undoes the increments over the same range, stopping at the current area.
	    if (current instanceof ScopedMemory)
		for (int i = 0; i < top; i++) {
		    if (stack[i] instanceof ScopedMemory)
			((ScopedMemory) stack[i]).decrementReferenceCount(isScopeDaemon());
		    if (stack[i].equals(current)) break;
		}
	    // RuntimeExceptions and errors propagate; other throwables are printed and swallowed.
	    if (t instanceof RuntimeException) {
		throw (RuntimeException) t;
	    }
	    if (t instanceof Error) {
		throw (Error) t;
	    }
        }
    }

    public static MemoryArea getOuterMemoryArea(int index) {
	int depth = getMemoryAreaStackDepth();
	// No stack, or an index outside [0, depth), gives null; a non-realtime caller gets
	// ClassCastException from the depth check.
	if (depth == 0) return null;
	if (index >= 0 && index < depth)
	    return getOuterMemoryArea0(index);
	else
	    return null;
    }

    /**
     * The depth of the memory area stack of the current thread.
     *
     * @return depth of the stack
     */
    public static int getMemoryAreaStackDepth() {
	if ( Thread.currentThread() instanceof RealtimeThread )
	    return getMemoryAreaStackDepth0();
	else
	    throw new ClassCastException();
    }

    void updateThresholdPriority(int priority) {
	if (scheduler instanceof PriorityScheduler)
	    ((PriorityScheduler) scheduler).updateHeapSOThreshold(priority);
    }

    private void preStartupInitialization(){
    }

    private void setPriorityFromThread(int newPriority) {
        if (scheduling == null) {
            return;
        } else if (!(scheduling instanceof PriorityParameters)) {
            throw new ClassCastException("RealtimeThread not scheduled with PriorityParameters");
        } else {
            PriorityParameters sp = (PriorityParameters)scheduling;
            // Parameters shared with other threads are left unchanged; this thread gets its own
            // copy with the new priority.
            if(sp.boundThreadCount() == 1){ //means this is the only one to thread using these parameters
                sp.setPriority(newPriority);
            } else {
                internalSetSchedulingParameters( new PriorityParameters(newPriority));
            }
        } 
    }

    /**
     * Here, <code>super</code> refers to {@link Thread#finalize()}
     * @throws Exception
     */
    @Override
	protected void finalize() throws Exception {
        try {
            super.finalize();
        } catch (Throwable th) {
            System.err.println("RTT.finalize caught an exception from Thread.finalize()");
        }
        // Releases the parent lock if start never did.
        if (setParentForInitMA) {
            ((ScopedMemory) memoryArea).setInitialMemoryParentLock(false);
        }
    }

    // *******************
    // Native Methods
    // *******************
    private native boolean canChangeScheduler0(int schedulerType);

    /**
     * Changes the realtime priority of the given execution environment
     * without checking it against the given priority.
     */
    static native void setNativeRealtimePriority(int ee, int rtPriority,int priority);

    /**
     * @param execEnv
     * @return the number of deadlines missed by the given execution
     *         environment.
     */
    private native long deadlineMissed0(long execEnv);

    private native boolean overrun0();

    private native void resetOverrun0();

    private native void decrementOverrunCount0();

    private native void incrementOverrunCount0();

    private static native void yield0();

    private static native int getMemoryAreaStackDepth0();

    private native int getMemoryAreaStackDepth1(long ee);

    private static native MemoryArea getOuterMemoryArea0(int index);

    private native MemoryArea getOuterMemoryArea1(long ee, int i);

    /**
     * @param stack the array onto which to copy the scope-stack
     */
    static native void getMemoryAreaStack(MemoryArea[] stack);
    /**
     * Get the location of a MemoryArea on the memory area stack of the
     * current thread.
     * @param scope
     * @return the location of the scope on the MemoryStack.
     */
    private static native int getMemoryAreaLocation(MemoryArea scope);
    
    native boolean memoryAreaOnStack(MemoryArea area);

}
