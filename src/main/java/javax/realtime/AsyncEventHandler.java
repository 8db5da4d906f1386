/*
 * Public handler facade whose constructors build one AEHImpl, after which nearly every method
 * forwards to it: handling, run, pending fire counts, feasibility, parameter getters and setters,
 * scheduler and daemon state. Every constructor chains to the seven-argument one, so the impl is
 * created in exactly one place. The class also counts how many events it is associated with,
 * activating the impl on the first association and deactivating it after the last. While that
 * count is above zero, setDaemon refuses to change the daemon flag. Finalization shuts the impl
 * down.
 */
package javax.realtime;

public class AsyncEventHandler implements Schedulable {

	/**
	 * Assigned only in the seven-argument constructor; because every other constructor chains
	 * there, it is set for any object that finished construction.
	 */
	AEHImpl aehImpl;

	// number of async events this handler is associated with
	int associatedAEs = 0;

	/**
	 * Construct an AsyncEventHandler.
	 */
	public AsyncEventHandler() {
		// Passes null for every parameter and no logic, leaving how those nulls are treated to
		// AEHImpl.
		this(null, null, null, null, null, false, null);
	}

	/**
	 * Construct an AsyncEventHandler.
	 *
	 * @param isDaemon
	 */
	public AsyncEventHandler(boolean isDaemon) {
		this(null, null, null, null, null, isDaemon, null);
	}

	/**
	 * Construct an AsyncEventHandler.
	 *
	 * @param logic
	 */
	public AsyncEventHandler(Runnable logic) {
		this(null, null, null, null, null, false, logic);
	}

	/**
	 * Construct an AsyncEventHandler.
	 *
	 * @param isDaemon
	 * @param logic
	 */
	public AsyncEventHandler(boolean isDaemon, Runnable logic) {
		this(null, null, null, null, null, isDaemon, logic);
	}

	/**
	 * Construct an AsyncEventHandler.
	 *
	 * @param scheduling
	 * @param release
	 * @param memAreaDefault
	 * @param memAreaToEnter
	 * @param processingGroupParameter
	 * @param logic
	 */
	public AsyncEventHandler(
			SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, MemoryArea memAreaToEnter
			, ProcessingGroupParameters processingGroupParameter
			, Runnable logic) {
		this(
				scheduling, release, memAreaDefault, memAreaToEnter
				, processingGroupParameter
				, false
				, logic);
	}

	/**
	 * Construct an AsyncEventHandler.
	 *
	 * @param scheduling
	 * @param release
	 * @param memAreaDefault
	 * @param memAreaToEnter
	 * @param processingGroupParameter
	 * @param isDaemon
	 */
	public AsyncEventHandler(
			SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, MemoryArea memAreaToEnter
			, ProcessingGroupParameters processingGroupParameter
			, boolean isDaemon) {
		this(
				scheduling, release, memAreaDefault, memAreaToEnter
				, processingGroupParameter
				, isDaemon
				, null);
	}

	/**
	 * Construct an AsyncEventHandler.
	 *
	 * @param scheduling
	 * @param release
	 * @param memAreaDefault
	 * @param memAreaToEnter
	 * @param processingGroupParameter
	 * @param isDaemon
	 * @param logic
	 */
	public AsyncEventHandler(
			SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, MemoryArea memAreaToEnter
			, ProcessingGroupParameters processingGroupParameter
			, boolean isDaemon
			, Runnable logic) {

		// Passes this as the first argument, so the impl holds a reference back to this facade.
		aehImpl = new AEHImpl(
				this
				, scheduling
				, release
				, memAreaDefault
				, memAreaToEnter
				, processingGroupParameter
				, isDaemon
				, logic);

	}

	/**
	 * Handles the async event.
	 * Subclasses should override this method.
	 */
	public void handleAsyncEvent() {
		// The default forwards to the impl; a subclass that overrides this method replaces that
		// forwarding unless it calls super.
		aehImpl.handleAsyncEvent();
	}

	/**
	 * Package-private handling entry point; it forwards to the impl, whose handle may throw
	 * MITViolationException as declared here.
	 */
	void handle()
			throws RuntimeException, MITViolationException {
		aehImpl.handle();
	}

	/**
	 * Every Schedulable must implement the run() method.
	 * Application code should override handleAsyncEvent() instead.
	 */
	public final void run() {
		// Final, so subclasses cannot bypass the impl's simpleRun; custom behavior belongs in
		// handleAsyncEvent.
		aehImpl.simpleRun();
	}

	protected int getAndDecrementPendingFireCount() {
		// Always passes false as the impl's flag argument; callers of this method cannot choose
		// it.
		return aehImpl.getAndDecrementPendingFireCount(false);
	}

	protected int getAndClearPendingFireCount() {
		return aehImpl.getAndClearPendingFireCount();
	}

	protected int getAndIncrementPendingFireCount() {
		return aehImpl.getAndIncrementPendingFireCount();
	}

	protected int getPendingFireCount() {
		return aehImpl.getPendingFireCount();
	}

	/**
	 * The feasibility methods below return the impl's boolean result unchanged.
	 */
	public boolean addToFeasibility() {
		return aehImpl.addToFeasibility();
	}

	public boolean addIfFeasible() {
		return aehImpl.addIfFeasible();

	}


	public boolean removeFromFeasibility() {
		return aehImpl.removeFromFeasibility();
	}


	public void setSchedulingParameters(
			SchedulingParameters scheduling) {
		aehImpl.setSchedulingParameters(scheduling);
	}

	public boolean setSchedulingParametersIfFeasible(
			SchedulingParameters scheduling) {
		return aehImpl.setSchedulingParametersIfFeasible(scheduling);
	}


	public void setReleaseParameters(
			ReleaseParameters release) {
		aehImpl.setReleaseParameters(release);
	}

	public boolean setReleaseParametersIfFeasible(
			ReleaseParameters release) {
		return aehImpl.setReleaseParametersIfFeasible(release);
	}


	public void setMemoryParameters(
			MemoryParameters memAreaDefault) {
		aehImpl.setMemoryParameters(memAreaDefault);
	}

	public boolean setMemoryParametersIfFeasible(
			MemoryParameters memAreaDefault) {
		return aehImpl.setMemoryParametersIfFeasible(memAreaDefault);
	}


	public void setProcessingGroupParameters(
			ProcessingGroupParameters group) {
		aehImpl.setProcessingGroupParameters(group);
	}

	public boolean setProcessingGroupParametersIfFeasible(
			ProcessingGroupParameters group) {
		return aehImpl.setProcessingGroupParametersIfFeasible(group);
	}

	/**
	 * Each setIfFeasible overload forwards to the impl overload with the same parameter list, so
	 * the feasibility decision and any partial update are the impl's.
	 */
	public boolean setIfFeasible(
			ReleaseParameters release
			, MemoryParameters memAreaDefault
			, ProcessingGroupParameters group) {
		return aehImpl.setIfFeasible(release, memAreaDefault, group);
	}


	public boolean setIfFeasible(
			ReleaseParameters release
			, MemoryParameters memAreaDefault) {
		return aehImpl.setIfFeasible(release, memAreaDefault);
	}

	public boolean setIfFeasible(
			ReleaseParameters release
			, ProcessingGroupParameters group) {
		return aehImpl.setIfFeasible(release, group);
	}

	public boolean setIfFeasible(
			SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault) {
		return aehImpl.setIfFeasible(scheduling, release, memAreaDefault);
	}

	public boolean setIfFeasible(
			SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, ProcessingGroupParameters group) {
		return aehImpl.setIfFeasible(scheduling, release, memAreaDefault, group);
	}

	/**
	 * Declares IllegalThreadStateException, which can only come from the impl call.
	 */
	public void setScheduler(Scheduler scheduler
			, SchedulingParameters scheduling
			, ReleaseParameters release
			, MemoryParameters memAreaDefault
			, ProcessingGroupParameters group
	) throws IllegalThreadStateException {
		aehImpl.setScheduler(scheduler, scheduling, release, memAreaDefault, group);
	}

	public void setScheduler(Scheduler scheduler) {
		aehImpl.setScheduler(scheduler);
	}

	public final boolean isDaemon() {
		return aehImpl.isDaemon();
	}

	public final void setDaemon(boolean isDaemon) {
		// Example: after one associate() the count is 1, so this throws and the daemon flag stays
		// as it was; after a matching deAssociate() it is 0 and the change is allowed.
		if (associatedAEs > 0) {
			throw new IllegalThreadStateException(
					"Can't use setDaemon() on an AEH that is associated with an AE");
		}

		aehImpl.setDaemon(isDaemon);
	}


	public MemoryArea getMemoryArea() {
		return aehImpl.getMemoryArea();
	}

	public MemoryParameters getMemoryParameters() {
		return aehImpl.getMemoryParameters();
	}


	public ProcessingGroupParameters getProcessingGroupParameters() {
		return aehImpl.getProcessingGroupParameters();
	}


	public ReleaseParameters getReleaseParameters() {
		return aehImpl.getReleaseParameters();
	}


	public Scheduler getScheduler() {
		return aehImpl.getScheduler();
	}

	public SchedulingParameters getSchedulingParameters() {
		return aehImpl.getSchedulingParameters();
	}

	protected void finalize() throws Throwable {
		// The impl is shut down before the superclass finalizer runs.
		aehImpl.shutdown();
		super.finalize();
	}

	// the implementation is associated on the first AE and deassociated after the last
	synchronized void associate() {
		// Example: the first call moves the count from 0 to 1 and activates the impl; a second
		// call moves it to 2 and does nothing more.
		associatedAEs++;
		if (associatedAEs == 1) {
			aehImpl.associate();
		}
	}

	/**
	 * Synchronized like associate(), so the count and the impl association change together.
	 */
	synchronized void deAssociate() {
		associatedAEs--;
		// Example: from 2 to 1 nothing else happens; from 1 to 0 the impl is deassociated.
		if (associatedAEs == 0) {
			aehImpl.deAssociate();
		} else if (associatedAEs < 0) {
			// this is an internal system error
			System.err.println("Logic error in AE.deAssociate.  associatedAE is < 0");
		}
	}
}
