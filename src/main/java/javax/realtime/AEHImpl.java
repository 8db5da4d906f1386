package javax.realtime;

/**
 * The body behind every AsyncEventHandler method. Each handler is served by its own realtime
 * thread, built unstarted here and started on the first association; this object is that
 * thread's logic. Unless its initial area is a scope of its own, the server ends when the last
 * event lets go, and the next association starts a new one.
 */
class AEHImpl implements Runnable {

	// the handler this object implements
	private final AsyncEventHandler h;

	// the handler's Runnable, run by the default handleAsyncEvent
	private final Runnable logic;

	/**
	 * The server thread. Built in the constructor, because WaitFreeReadQueue reads it before
	 * any association.
	 */
	RealtimeThread handlerThread;

	private boolean daemon;

	private int pendingFireCount = 0;

	// set by associate, cleared when a server ends
	private boolean started = false;

	/**
	 * True when the initial area is a scope other than the one the server thread lives in. Only
	 * then does the server take part in the fireable handshake of RealtimeThread.
	 */
	private final boolean scopedInitialArea;

	// the server's top scope reference before its initial area is pushed
	private final long outerScopeRef;

	// posted by deAssociate, taken by the server loop
	private boolean deAssociating = false;

	private volatile boolean shut = false;

	// arrival time of the last accepted release, for the minimum interarrival check
	private boolean hadArrival = false;
	private long lastArrivalNanos;

	AEHImpl(AsyncEventHandler h
			, SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, MemoryArea area
			, ProcessingGroupParameters group
			, boolean isDaemon
			, Runnable logic) {
		this.h = h;
		this.logic = logic;
		this.daemon = isDaemon;
		handlerThread = newServer(scheduling, release, memAreaDefault, area, group);
		MemoryArea initial = handlerThread.getMemoryArea();
		scopedInitialArea = initial instanceof ScopedMemory
				&& initial != MemoryArea.getMemoryArea(handlerThread);
		outerScopeRef = handlerThread.getTopScopeRef();
	}

	/**
	 * A handler outside the heap gets a no-heap server, the same test HandlerElement uses. The
	 * daemon flag becomes both the server's scope daemon state and its Java daemon state.
	 */
	private RealtimeThread newServer(SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, MemoryArea area
			, ProcessingGroupParameters group) {
		RealtimeThread server;
		if (MemoryArea.getMemoryArea(h) instanceof HeapMemory) {
			server = new RealtimeThread(scheduling, release, memAreaDefault, area, group
					, this, daemon, true);
		} else {
			server = new NoHeapRealtimeThread(scheduling, release, memAreaDefault
					, area == null ? MemoryArea.getMemoryArea(h) : area, group
					, this, daemon, true);
		}
		server.setDaemon(daemon);
		return server;
	}

	/**
	 * The default body of AsyncEventHandler.handleAsyncEvent.
	 */
	void handleAsyncEvent() {
		if (logic != null)
			logic.run();
	}

	/**
	 * Releases the handler once: applies the release parameters' interarrival and queue
	 * policies, then counts a pending fire and wakes the server. Never blocks.
	 */
	void handle() throws MITViolationException {
		ReleaseParameters rp = handlerThread.getReleaseParameters();
		synchronized (this) {
			if (rp instanceof SporadicParameters) {
				SporadicParameters sp = (SporadicParameters) rp;
				long now = System.nanoTime();
				long mit = sp.getMitMillis() * 1000000L + sp.getMitNanos();
				if (hadArrival && now - lastArrivalNanos < mit) {
					String behavior = sp.getMitViolationBehavior();
					if (behavior == SporadicParameters.mitViolationExcept)
						throw new MITViolationException();
					if (behavior == SporadicParameters.mitViolationIgnore)
						return;
					// Replace: a release still queued takes this arrival's place. With none
					// queued, as with Save, it is kept and the server waits out the interval.
					if (behavior == SporadicParameters.mitViolationReplace && pendingFireCount > 0) {
						lastArrivalNanos = now;
						return;
					}
				}
				hadArrival = true;
				lastArrivalNanos = now;
			}
			if (rp instanceof AperiodicParameters) {
				AperiodicParameters ap = (AperiodicParameters) rp;
				String behavior = ap.getArrivalTimeQueueOverflowBehavior();
				// Save lets the queue grow; the others hold it to its initial length.
				if (behavior != AperiodicParameters.arrivalTimeQueueOverflowSave
						&& pendingFireCount >= ap.getInitialArrivalTimeQueueLength()) {
					if (behavior == AperiodicParameters.arrivalTimeQueueOverflowExcept)
						throw new ArrivalTimeQueueOverflowException();
					// Ignore drops this release; Replace lets the last queued one stand for it.
					return;
				}
			}
			pendingFireCount++;
		}
		handlerThread.notifyArrival();
	}

	/**
	 * The server loop, run by handlerThread.
	 */
	public void run() {
		while (true) {
			try {
				while (!shut) {
					// false means interrupted; the loop rechecks shut
					if (!handlerThread.waitForArrival())
						continue;
					if (scopedInitialArea && takeDeAssociation()) {
						// Throws the quiet sentinel, which leaves this loop.
						handlerThread.setFireable(false);
					}
					try {
						h.run();
					} catch (Throwable t) {
						t.printStackTrace();
					}
					if (leave())
						return;
				}
				return;
			} catch (RuntimeException re) {
				if (!RealtimeThread.isQuietAehException(re))
					throw re;
				// Leave the initial area while parked, so the scope is not held; the push after
				// it sets the same parent again.
				MemoryArea initial = handlerThread.getMemoryArea();
				initial.popMemoryArea();
				handlerThread.setTopScopeRef(outerScopeRef);
				boolean interrupted = false;
				try {
					handlerThread.handleAehExit(re);
				} catch (InterruptedException ie) {
					interrupted = true;
				} finally {
					initial.pushMemoryArea();
				}
				if (interrupted)
					return;
			}
		}
	}

	private synchronized boolean takeDeAssociation() {
		boolean was = deAssociating;
		deAssociating = false;
		return was;
	}

	/**
	 * True when a server without the fireable handshake is to end: the last event has let go and
	 * no release is pending. The next association then starts the server built here, with the
	 * same parameters and feasibility entry.
	 */
	private synchronized boolean leave() {
		if (scopedInitialArea || pendingFireCount > 0 || !takeDeAssociation())
			return false;
		RealtimeThread old = handlerThread;
		handlerThread = newServer(old.getSchedulingParameters(), old.getReleaseParameters()
				, old.getMemoryParameters(), old.getMemoryArea(), old.getProcessingGroupParameters());
		Scheduler scheduler = old.getScheduler();
		if (Scheduler.feasibilitySet.contains(old)) {
			scheduler.removeFromFeasibility(old);
			scheduler.addToFeasibility(handlerThread);
		}
		started = false;
		return true;
	}

	/**
	 * The body of AsyncEventHandler.run: handleAsyncEvent once per pending fire. The call is
	 * virtual, so a subclass override runs. Sporadic parameters get one release per call: each
	 * fire is an arrival, and the server waits out the interval before the next.
	 */
	void simpleRun() {
		while (getAndDecrementPendingFireCount(false) > 0) {
			h.handleAsyncEvent();
			if (handlerThread.getReleaseParameters() instanceof SporadicParameters)
				return;
		}
	}

	// the flag is always false and has no effect
	synchronized int getAndDecrementPendingFireCount(boolean unused) {
		int count = pendingFireCount;
		if (pendingFireCount > 0)
			pendingFireCount--;
		return count;
	}

	synchronized int getAndClearPendingFireCount() {
		int count = pendingFireCount;
		pendingFireCount = 0;
		return count;
	}

	synchronized int getAndIncrementPendingFireCount() {
		return pendingFireCount++;
	}

	synchronized int getPendingFireCount() {
		return pendingFireCount;
	}

	boolean addToFeasibility() {
		return handlerThread.getScheduler().addToFeasibility(handlerThread);
	}

	boolean addIfFeasible() {
		Scheduler scheduler = handlerThread.getScheduler();
		if (scheduler != null) {
			synchronized (scheduler) {
				scheduler.addToFeasibility(handlerThread);
				if (!scheduler.isFeasible()) {
					scheduler.removeFromFeasibility(handlerThread);
					return false;
				}
				return true;
			}
		}
		return false;
	}

	boolean removeFromFeasibility() {
		return handlerThread.getScheduler().removeFromFeasibility(handlerThread);
	}

	void setSchedulingParameters(SchedulingParameters scheduling) {
		handlerThread.setSchedulingParameters(scheduling);
	}

	boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
		return setIfFeasible(scheduling, handlerThread.getReleaseParameters()
				, handlerThread.getMemoryParameters(), handlerThread.getProcessingGroupParameters());
	}

	void setReleaseParameters(ReleaseParameters release) {
		handlerThread.setReleaseParameters(release);
	}

	boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
		return setIfFeasible(release, handlerThread.getMemoryParameters()
				, handlerThread.getProcessingGroupParameters());
	}

	void setMemoryParameters(MemoryParameters memAreaDefault) {
		handlerThread.setMemoryParameters(memAreaDefault);
	}

	boolean setMemoryParametersIfFeasible(MemoryParameters memAreaDefault) {
		return setIfFeasible(handlerThread.getReleaseParameters(), memAreaDefault
				, handlerThread.getProcessingGroupParameters());
	}

	void setProcessingGroupParameters(ProcessingGroupParameters group) {
		handlerThread.setProcessingGroupParameters(group);
	}

	boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group) {
		return setIfFeasible(handlerThread.getReleaseParameters()
				, handlerThread.getMemoryParameters(), group);
	}

	boolean setIfFeasible(ReleaseParameters release
			, MemoryParameters memAreaDefault
			, ProcessingGroupParameters group) {
		return setIfFeasible(handlerThread.getSchedulingParameters(), release, memAreaDefault, group);
	}

	boolean setIfFeasible(ReleaseParameters release
			, MemoryParameters memAreaDefault) {
		return setIfFeasible(handlerThread.getSchedulingParameters(), release, memAreaDefault
				, handlerThread.getProcessingGroupParameters());
	}

	boolean setIfFeasible(ReleaseParameters release
			, ProcessingGroupParameters group) {
		return setIfFeasible(handlerThread.getSchedulingParameters(), release
				, handlerThread.getMemoryParameters(), group);
	}

	boolean setIfFeasible(SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault) {
		return setIfFeasible(scheduling, release, memAreaDefault
				, handlerThread.getProcessingGroupParameters());
	}

	boolean setIfFeasible(SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, ProcessingGroupParameters group) {
		// Without a scheduler nothing is changed and false is returned.
		Scheduler scheduler = handlerThread.getScheduler();
		if (scheduler != null) {
			return scheduler.setIfFeasible(handlerThread, scheduling, release, memAreaDefault, group);
		}
		return false;
	}

	void setScheduler(Scheduler scheduler
			, SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, ProcessingGroupParameters group) {
		handlerThread.internalSetScheduler(scheduler, scheduling, release, memAreaDefault, group);
	}

	void setScheduler(Scheduler scheduler) {
		setScheduler(scheduler, null, null, null, null);
	}

	boolean isDaemon() {
		return daemon;
	}

	synchronized void setDaemon(boolean isDaemon) {
		daemon = isDaemon;
		// A started thread keeps the daemon state it started with.
		if (!started)
			handlerThread.setDaemon(isDaemon);
	}

	MemoryArea getMemoryArea() {
		return handlerThread.getMemoryArea();
	}

	MemoryParameters getMemoryParameters() {
		return handlerThread.getMemoryParameters();
	}

	ProcessingGroupParameters getProcessingGroupParameters() {
		return handlerThread.getProcessingGroupParameters();
	}

	ReleaseParameters getReleaseParameters() {
		return handlerThread.getReleaseParameters();
	}

	Scheduler getScheduler() {
		return handlerThread.getScheduler();
	}

	SchedulingParameters getSchedulingParameters() {
		return handlerThread.getSchedulingParameters();
	}

	/**
	 * Makes the handler able to run. Idempotent: RealtimeThread.start calls it directly for a
	 * deadline miss handler, which the deadline event associates too. The first call starts the
	 * server.
	 */
	synchronized void associate() {
		// A deassociation the server has not taken yet is cancelled.
		deAssociating = false;
		// With a miss handler, setFireable(true) would need a deadline event the server never has.
		if (scopedInitialArea && !handlerThread.getReleaseParameters().hasMissHandler())
			handlerThread.setFireable(true);
		if (!started) {
			started = true;
			handlerThread.start();
		}
	}

	/**
	 * Called when the last event lets go of the handler. A server whose initial area is its own
	 * scope leaves run and that scope; the caller waits until it has. Any other server ends.
	 */
	void deAssociate() {
		if (scopedInitialArea && handlerThread.getReleaseParameters().hasMissHandler())
			return;
		synchronized (this) {
			// The server is asked to leave: only it may call setFireable(false).
			deAssociating = true;
		}
		handlerThread.notifyArrival();
		// A handler removed from inside its own handleAsyncEvent cannot wait for itself.
		if (Thread.currentThread() != handlerThread)
			handlerThread.waitTilNotFireable();
	}

	void shutdown() {
		shut = true;
		handlerThread.interrupt();
		removeFromFeasibility();
	}
}
