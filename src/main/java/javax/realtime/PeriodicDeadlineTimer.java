package javax.realtime;

/**
 * This timer is to emulate deadline miss triggering of an event handler.
 */
class PeriodicDeadlineTimer extends PeriodicTimer {
    private final RealtimeThread owner;

    PeriodicDeadlineTimer(RealtimeThread parent, HighResolutionTime t, 
	    RelativeTime priority, AsyncEventHandler h) {
        super( t, priority, h);
	owner = parent;
    }
    public String toString(){
        return "PeriodicThread_deadlineTimer "+super.toString();
    }
    Throwable internalFire() {
        // Always returns null; requires the owner's deadline event to exist, since it is fired
        // without a check.
        Throwable t = null;
        //notify the right async dm event
        owner.deadlineEvent.realFire();
        return t;
    }

}
