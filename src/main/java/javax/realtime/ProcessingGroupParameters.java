package javax.realtime;

/**
 * A budget of cost per period shared by the schedulable objects of a group.
 */
public class ProcessingGroupParameters implements Cloneable {

    private RelativeTime period;
    private RelativeTime cost;

    Schedulable checkReversePtr;

    /**
     * The threads using these parameters.
     */
    private SchedulerRefRecycler boundThreads = new SchedulerRefRecycler();

    /**
     * Only the period and the cost are used: the schedulers' utilisation test does not count
     * processing groups. A null cost means zero.
     */
    public ProcessingGroupParameters(HighResolutionTime start, RelativeTime period,
                                     RelativeTime cost, RelativeTime deadline,
                                     AsyncEventHandler overrunHandler,
                                     AsyncEventHandler missHandler) {
        if (period == null || RelativeTime.isNegative(period) || RelativeTime.isZero(period))
            throw new IllegalArgumentException("period <= 0");
        if (cost == null)
            cost = new RelativeTime(0L, 0);
        if (RelativeTime.isNegative(cost))
            throw new IllegalArgumentException("cost < 0");
        this.period = period;
        this.cost = cost;
    }

    long getCostMillis() {
        return cost.getMilliseconds();
    }

    int getCostNanos() {
        return cost.getNanoseconds();
    }

    long getPeriodMillis() {
        return period.getMilliseconds();
    }

    int getPeriodNanos() {
        return period.getNanoseconds();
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

    /**
     * The copy is bound to no thread.
     */
    public Object clone() {
        ProcessingGroupParameters copy;
        try {
            copy = (ProcessingGroupParameters) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage());
        }
        copy.boundThreads = new SchedulerRefRecycler();
        copy.checkReversePtr = null;
        return copy;
    }
}
