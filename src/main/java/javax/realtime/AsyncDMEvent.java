/*
 * Event tied to one real-time thread that caches the thread's execution-environment handle. Firing
 * first increments that thread's deadline-missed count natively, then performs normal event
 * firing.
 */
package javax.realtime;

class AsyncDMEvent extends AsyncEvent {
    RealtimeThread guardedThread;
    long guardedThreadEE;

    private native void incrementDeadlineMissedCount0(long ee);

    AsyncDMEvent(RealtimeThread guardedThread) {
	this.guardedThread = guardedThread;
	guardedThreadEE = guardedThread.getExecEnv();
	// A zero handle only prints a warning; construction still completes.
	if (guardedThreadEE == 0L)
	    System.out.println("AsyncDMEvent.constructor with ee == 0");
    }

    /**
     * Lets the cached handle be replaced, since it is read at every firing.
     */
    void setEE(long ee) {
	guardedThreadEE = ee;
    }

    Throwable internalFire() {
	incrementDeadlineMissedCount0(guardedThreadEE);
	return super.internalFire();
    }
}
