package javax.realtime;

/**
 * This timer is to emulate deadline miss triggering of an event handler.
 */
class PeriodicDeadlineTimer extends PeriodicTimer {
    private final RealtimeThread owner;

    PeriodicDeadlineTimer(RealtimeThread parent, HighResolutionTime t, 
	    RelativeTime interval, AsyncEventHandler h) {
        super( t, interval, h);
	owner = parent;
    }
    public String toString(){
        return "PeriodicThread_deadlineTimer "+super.toString();
    }
    Throwable internalFire() {
        // Always returns null; requires the owner's deadline event to exist, since it is fired
        // without a check.
        //notify the right async dm event
        owner.deadlineEvent.realFire();
        return null;
    }

}
