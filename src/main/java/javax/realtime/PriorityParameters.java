package javax.realtime;

/**
 * A priority for the schedulable objects it is given to. Many threads may share one instance, so
 * a change of priority reaches every started thread bound to it.
 */
public class PriorityParameters extends SchedulingParameters {

    private int priority;

    /**
     * The threads using these parameters.
     */
    private SchedulerRefRecycler boundThreads = new SchedulerRefRecycler();

    public PriorityParameters(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Refused with IllegalArgumentException, and the old value kept, when the PriorityScheduler
     * of a bound thread does not accept the priority. Threads already started get the new
     * priority at once, below the realtime band too.
     */
    public synchronized void setPriority(int priority) throws IllegalArgumentException {
        int oldPriority = this.priority;
        this.priority = priority;
        int size = boundThreads.size();
        for (int i = 0; i < size; i++) {
            Scheduler sched = boundThreads.elementAt(i).sched;
            if (sched instanceof PriorityScheduler && !((PriorityScheduler) sched).validParameters(this)) {
                this.priority = oldPriority;
                throw new IllegalArgumentException("Priority " + priority + " not accepted by the scheduler");
            }
        }
        int rtPriority = PriorityScheduler.priorityToRTPriority(priority);
        for (int i = 0; i < size; i++) {
            SchedRefHolder holder = boundThreads.elementAt(i);
            // execEnv stays 0 until the thread has started; below the band rtPriority is -1 and
            // the plain priority applies
            if (holder.execEnv != 0) {
                RealtimeThread.setNativeRealtimePriority((int) holder.execEnv, rtPriority, priority);
            }
        }
    }

    /**
     * A thread that is already bound only has its execution environment and scheduler refreshed,
     * so it is never listed twice.
     */
    synchronized void bind(RealtimeThread rt) {
        SchedRefHolder holder = boundThreads.find(rt);
        if (holder == null) {
            boundThreads.add(rt);
        } else {
            holder.execEnv = rt.getExecEnv();
            holder.sched = rt.getScheduler();
        }
    }

    synchronized void unbind(RealtimeThread rt) {
        boundThreads.remove(rt);
    }

    int boundThreadCount() {
        return boundThreads.size();
    }

    /**
     * The copy is bound to no thread.
     */
    public Object clone() {
        PriorityParameters copy = (PriorityParameters) super.clone();
        copy.boundThreads = new SchedulerRefRecycler();
        return copy;
    }
}
