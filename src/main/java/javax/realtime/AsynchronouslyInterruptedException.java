package javax.realtime;

/**
 * An interruption token bound to at most one doInterruptible() call at a time. The pending
 * instance for each realtime thread is kept by the native layer and read through getPendingAIE().
 */
public class AsynchronouslyInterruptedException extends InterruptedException {

    private static AsynchronouslyInterruptedException genericAIE
    = new AsynchronouslyInterruptedException();

    private javax.realtime.RealtimeThread targetThread = null;
    // targetThread is the thread that started doInterruptible()

    private int doInterruptibleDepth = 0;

    /**
     * Guards isInDoInterruptibleRun. fire() and disable() take this lock before enabledLock.
     */
    private Object isInDoInterruptibleRunLock = new Object();

    private  boolean isInDoInterruptibleRun = false;
    // isInDoInterruptibleRun is set true when doInterruptibleRun is
    // called, and set false just before doInterruptibleRun returns

    private boolean isEnabled = true;

    private Object enabledLock = new Object();

    private boolean hasFired = false;
    /**
     * isEnabled is set true by enable(), and set false by disable().
     * A fire() while disabled sets hasFired; the next enable() that
     * sees hasFired calls fire() again and clears hasFired.
     */
    public AsynchronouslyInterruptedException() {
    }

    /**
     * Runs logic.run(this) on the current realtime thread and returns true. If this instance is
     * already bound to a thread, it returns false without running. Each nested call on another
     * instance raises the thread's depth, and fire() compares depths.
     */
    public boolean doInterruptible(Interruptible logic) {
        if (!(Thread.currentThread() instanceof RealtimeThread))
            throw new IllegalThreadStateException(
                    "Current thread is not a javax.realtime.RealtimeThread");
        if (null == logic)
            throw new IllegalArgumentException("Current thread is not a javax.realtime.RealtimeThread");

        if (targetThread != null)
            return false;  // this instance is already in use
        targetThread = RealtimeThread.currentRealtimeThread();
        // For example, an outer call gives depth 1 and a nested call on a second instance gives
        // depth 2.
        targetThread.doInterruptibleDepth++; // increment the nesting depth
        // hold the doInterruptibleDepth value in a field now that this
        // instance is locked to the current targetThread
        doInterruptibleDepth = targetThread.doInterruptibleDepth;

        try {
            doInterruptibleRun(logic);
        } catch (AsynchronouslyInterruptedException aie) {
            // The flag is cleared before interruptAction() runs, so a fire() during the handler
            // returns false and posts nothing.
            synchronized (isInDoInterruptibleRunLock) {
                isInDoInterruptibleRun = false;
            }
            try {
                logic.interruptAction(aie);
            }
            finally {
                // Clears the pending interruption if it is this instance. Otherwise a pending one
                // from another level is propagated.
                happened(true);
            }
        } finally {
            // logic.interruptAction() might have thrown an exception, so the
            // cleanup is done in a finally block
            synchronized (isInDoInterruptibleRunLock) {
                isInDoInterruptibleRun = false;
            }
            // enable() must run before targetThread is cleared, because it only acts for the
            // target thread. A fire() saved while disabled is replayed here, but it returns false
            // because the run flag is already false.
            enable();
            targetThread.doInterruptibleDepth--; // decrement the nesting depth
            // A null targetThread frees the instance for the next doInterruptible().
            targetThread = null;
            doInterruptibleDepth = 0;
        }
        return true;
    }

    private void doInterruptibleRun(Interruptible logic) throws AsynchronouslyInterruptedException {
        synchronized (isInDoInterruptibleRunLock) {
            isInDoInterruptibleRun = true; // always set true right before calling run
        }
        // the run() call is kept in its own method so that it can be wrapped
        callRun(logic); // call run
        synchronized (isInDoInterruptibleRunLock) {
            isInDoInterruptibleRun = false; // set false just before returning to doInterruptible
        }
    }

    void callRun(Interruptible logic) throws AsynchronouslyInterruptedException {
        logic.run(this);
    }
    /**
     *
     * fire() returns false unless the target thread is inside this
     * instance's doInterruptible().
     *
     * If isEnabled is false and fire is called, then hasFired is set,
     * and false is returned.
     */
    public boolean fire() {

        synchronized (isInDoInterruptibleRunLock) {
            if (!isInDoInterruptibleRun)
                return false;
            synchronized (enabledLock) {
                if (!isEnabled) {
                    hasFired = true;
                    return false;
                }
                synchronized (targetThread) {
                    AsynchronouslyInterruptedException pending =
                        getPendingAIE(targetThread);
                    // A pending interruption from a deeper level is replaced, and one at the same
                    // or a shallower depth is kept. With pending depth 2 and this depth 1 it
                    // posts. With pending depth 1 and this depth 2 it does not.
                    boolean postAIE =
                        (pending != null)
                        ? (pending.doInterruptibleDepth > doInterruptibleDepth)
                        : true;
                    if (postAIE) {
                        postAIE(targetThread);
                    }
                }
            }
        }
        // Returns true even when a pending interruption was kept and nothing was posted.
        return true;
    }

    public boolean enable() {

        // Only the thread inside doInterruptible() may enable. Any other thread gets false.
        if (Thread.currentThread() != targetThread) {
            return false;
        }
        // isInDoInterruptibleRunLock is taken first, in the order fire() takes the two locks.
        synchronized (isInDoInterruptibleRunLock) {
        synchronized (enabledLock) {
            if (isEnabled)
                return false;
            isEnabled = true;
            if (hasFired) {
                // The replayed fire() runs while both locks are held. hasFired is cleared before
                // it, since a fire posted to the caller itself throws out of fire().
                hasFired = false;
                fire();
            }
        }
        }
        return true;
    }

    public boolean disable() {

        if (Thread.currentThread() != targetThread) {
            return false;
        }
        synchronized (isInDoInterruptibleRunLock) {
            // Disabling is possible only while run() is executing.
            if (!isInDoInterruptibleRun)
                return false;
            synchronized (enabledLock) {
                if (isEnabled) {
                    isEnabled = false;
                    return true;
                }
                return false;
            }
        }
    }

    public boolean isEnabled() {

        if (Thread.currentThread() != targetThread)
            return false;
        return isEnabled;
    }

    public static AsynchronouslyInterruptedException getGeneric() {
        return genericAIE;
    }
    /**
     * Returns true and clears the pending interruption only when it is this instance. With
     * propagate set, a different pending one is rethrown instead.
     */
    public boolean happened(boolean propagate) {

        if (!(Thread.currentThread() instanceof RealtimeThread))
            throw new IllegalThreadStateException(
            "Current thread not A javax.realtime.RealtimeThread");
        // fire() and postAIE() lock the target thread too, so the check and the clear cannot
        // interleave with a post.
        synchronized (Thread.currentThread()) {
            AsynchronouslyInterruptedException pending =
                getPendingAIE((RealtimeThread) Thread.currentThread());
            if (this == pending) {
                clearPendingAIE();
                return true;
            }
            if (propagate) {
                propagate();
            }
            return false;
        }
    }

    public boolean clear() {

        if (!(Thread.currentThread() instanceof RealtimeThread))
            throw new IllegalThreadStateException(
            "Current thread not A javax.realtime.RealtimeThread");

        synchronized (Thread.currentThread()) {
            AsynchronouslyInterruptedException pending =
                getPendingAIE((RealtimeThread) Thread.currentThread());
            if (this == pending) {
                clearPendingAIE();
                return true;
            }
            return false;
        }
    }

    public static void propagate() {

        if (!(Thread.currentThread() instanceof RealtimeThread))
            throw new IllegalThreadStateException(
            "current thread not A javax.realtime.RealtimeThread");

        if (getPendingAIE((RealtimeThread) Thread.currentThread()) != null)
            propagate0();
    }

    private static native void propagate0();

    // returns the AIE pending on the given thread, if any
    private static AsynchronouslyInterruptedException getPendingAIE(RealtimeThread rt) {
        return getPendingAIE0(rt);
    }

    private static native AsynchronouslyInterruptedException getPendingAIE0(RealtimeThread rt);

    private static void clearPendingAIE() {
        clearPendingAIE0();
    }

    private static native void clearPendingAIE0();
    
    /**
     * A failed native post becomes IllegalThreadStateException.
     */
    void postAIE(javax.realtime.RealtimeThread rt) {
        synchronized (rt) {
            if (!postAIE0(rt))
                throw new IllegalThreadStateException("Inactive Thread");
        }
    }
    private native boolean postAIE0(javax.realtime.RealtimeThread rt);
}
