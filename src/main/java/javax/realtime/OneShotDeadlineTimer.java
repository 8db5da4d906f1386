/*
 * One-shot timer for a periodic RealtimeThread's deadline: each firing re-arms itself one period
 * after its last fire time, using the owner's PeriodicParameters, then fires the owner's deadline
 * event.
 */
package javax.realtime;

class OneShotDeadlineTimer extends OneShotTimer{
    
    private final RealtimeThread owner;
    AbsoluteTime aTime;
    
    OneShotDeadlineTimer(RealtimeThread parent,HighResolutionTime t,
            AsyncEventHandler handler){
        super(t,handler);
        owner = parent;
        aTime = new AbsoluteTime();
    }
    
    public String toString(){
        return "APeriodicThread_deadlineTimer "+super.toString();
    }
    // reschedules itself one period after the last fire time, then fires the
    // deadline event
    Throwable internalFire(){
        try{
            getLastFireTime(aTime);
            //reschedule again;
            aTime.add(((PeriodicParameters)owner.releaseParameters).periodMillis,
		      ((PeriodicParameters)owner.releaseParameters).periodNanos,
		      aTime);
            reschedule(aTime);
            start();
        } catch (Throwable e){
            e.printStackTrace();
        }
        // Runs even when re-arming threw, because the catch above only prints the error; requires
        // the owner's deadline event to be non-null.
        owner.deadlineEvent.internalFire();
        return null;
    }
}
