package javax.realtime;

import java.lang.ref.WeakReference;

/**
 * java.lang.Runnable logic that does logic needed to bridge between java and
 * native code.
 */
class EventDispatcherLogic implements java.lang.Runnable {

    // real-time-thread that runs the dispatcher
    private RealtimeThread rtt;
    // time for the next fire
    private long fireTimeMillis = 0;
    /**
     * Nanosecond part of the next fire time, paired with fireTimeMillis.
     */
    private int fireTimeNanos = 0;
    // when true, the dispatch loop returns
    private boolean isFinalizable = false;

    // this is set true after the thread receives "running" from native level
    boolean running;
    // used to message to set the scope daemon attribute
    boolean adjustScopeDaemonState = false;
    // sdState says what the currents event dispatcher scope daemon state is
    boolean sdState = true;
    // used to message to execute the queued deferred actions
    boolean executeDeferredHandlerSetActions = false;

    // the AsyncEvent that caused this logic to get created
    private WeakReference weakRefEvent;

    private int eventDispatcherID = 0;

    static {
        try {
            // A failure here is only printed. Later native calls may then fail.
            initEventDispatcherClass();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public EventDispatcherLogic(AsyncEvent ae) {
        // The weak reference keeps the dispatcher from holding the event alive. Once the event is
        // collected, getEvent() returns null and run() catches the resulting NullPointerException.
        weakRefEvent = new WeakReference(ae);
    }

    private AsyncEvent getEvent() {
        return (AsyncEvent) weakRefEvent.get();
    }

    void setRtt(RealtimeThread rtt) {
        this.rtt = rtt;
    }

    void setScopeDaemon(boolean enabled) {
        // Nothing is done when the requested state already matches.
        if (enabled != sdState) {
            // Set before the dispatcher is woken, so it applies the new state.
            sdState = enabled;
            if (false == enabled) {
                // turn this off immediately
                rtt.setScopeDaemon(false);
            } else {
                // turn this on as soon as this thread runs again
                adjustScopeDaemonState = true;
                // make certain that the event dispatcher thread runs again
                fireEventDispatcher(AsyncEvent.ACTION_FIRE);
            }
        }
    }
    void setExecuteDeferredAction(boolean state) {
        executeDeferredHandlerSetActions = state;
    }

    public void run() {
        int signal = 0;
        try {
            eventDispatcherID = initEventDispatcher();
            // An ID of 0 is only reported. The loop still starts, but fireEventDispatcher() will
            // refuse to fire.
            if (0 == eventDispatcherID)
                System.err.println(
                "EventDispatcherLogic.run() eventDispatcherID was set to zero.");
        } catch (Throwable t) {
            System.out.println("Exception from initEventDispatcher: " + t);
            throw new RuntimeException(t.getMessage());
        }
        // this is a flag that says this thread and it's native peers are
        // up and running still
        synchronized (this) {
            // Wakes any thread waiting on this object for the dispatcher to start.
            running = true;
            this.notify();
        }
        while (true) {
            AsyncEvent ae = null;
            try {
                signal = waitForSignal();
                // A return of 37 first checks the control flags. If none is set and isFinalizable
                // is false, it falls through and fires the event as well.
                if (37 == signal) {
                    if (adjustScopeDaemonState) {
                        adjustScopeDaemonState = false;
                        RealtimeThread.currentRealtimeThread().
                                setScopeDaemon(sdState);
                        // Adjusting the daemon state skips firing for this wake-up.
                        continue;
                    } else if (executeDeferredHandlerSetActions) {
                    	executeDeferredHandlerSetActions = false;
                        ae = getEvent();

                        try {
                            ae.deferredActions();
                        } catch (NullPointerException e) {
                            System.out.println("AsyncEvent.EventDispatcherLogic.run() got null event");
                        } finally {
                            // drop the strong reference to the event
                        	ae = null;
                        }

                        continue;
                    }
                    if (isFinalizable) {
                        return;
                    }
                }
                ae = getEvent();

                try {
                    // The result of internalFire() is passed on to ReturnException().
                    ae.ReturnException(ae.internalFire());
                } catch (NullPointerException e) {
                    System.err.println("AsyncEvent.EventDispatcherLogic.run() got null event");
                } finally {
                    // drop the strong reference to the event
                	ae = null;                	
                }
            } catch (Throwable t) {
                // Any other failure is printed and the loop goes on, so one bad firing does not
                // end the thread.
                t.printStackTrace();
            }
        }
    }

    public int getID() {
        return eventDispatcherID;
    }

    public void fireEventDispatcher(int action) {
        // Firing before run() has obtained an ID throws.
        if (0 == eventDispatcherID)
            throw new RuntimeException(
                    "Trying to fire an event dispatcher that is not yet running " + running);
        fireEventDispatcher0(eventDispatcherID, action);
    }

    private static native void initEventDispatcherClass();
    private native int initEventDispatcher();

    private native int waitForSignal();

    private native void fireEventDispatcher0(int eventDispatcherID, int action);
}
