package javax.realtime;

/**
 * A budget of cost per period shared by the schedulable objects of a group.
 */
public class ProcessingGroupParameters implements Cloneable {

    private HighResolutionTime start;
    private RelativeTime period;
    private RelativeTime cost;
    private RelativeTime deadline;
    private AsyncEventHandler overrunHandler;
    private AsyncEventHandler missHandler;

    Schedulable checkReversePtr;

    /**
     * The threads using these parameters.
     */
    private SchedulerRefRecycler boundThreads = new SchedulerRefRecycler();

    /**
     * A null start means a zero relative start, a null cost means zero and a null deadline means
     * the period.
     */
    public ProcessingGroupParameters(HighResolutionTime start, RelativeTime period,
                                     RelativeTime cost, RelativeTime deadline,
                                     AsyncEventHandler overrunHandler,
                                     AsyncEventHandler missHandler) {
        setStart(start);
        setIfFeasible(period, cost, deadline);
        this.overrunHandler = overrunHandler;
        this.missHandler = missHandler;
    }

    private static void checkPeriod(RelativeTime period) {
        if (period == null)
            throw new IllegalArgumentException("null period");
        if (RelativeTime.isNegative(period) || RelativeTime.isZero(period))
            throw new IllegalArgumentException("period <= 0");
    }

    private static void checkCost(RelativeTime cost) {
        if (cost == null)
            throw new IllegalArgumentException("null cost");
        if (RelativeTime.isNegative(cost))
            throw new IllegalArgumentException("cost < 0");
    }

    private static void checkDeadline(RelativeTime deadline) {
        if (deadline == null)
            throw new IllegalArgumentException("null deadline");
        if (RelativeTime.isNegative(deadline) || RelativeTime.isZero(deadline))
            throw new IllegalArgumentException("deadline <= 0");
    }

    public HighResolutionTime getStart() {
        return start;
    }

    public RelativeTime getPeriod() {
        return period;
    }

    public RelativeTime getCost() {
        return cost;
    }

    public RelativeTime getDeadline() {
        return deadline;
    }

    public AsyncEventHandler getCostOverrunHandler() {
        return overrunHandler;
    }

    public AsyncEventHandler getDeadlineMissHandler() {
        return missHandler;
    }

    public void setStart(HighResolutionTime start) {
        this.start = start == null ? new RelativeTime(0L, 0) : start;
    }

    public void setPeriod(RelativeTime period) {
        checkPeriod(period);
        this.period = period;
    }

    public void setCost(RelativeTime cost) {
        if (cost == null)
            cost = new RelativeTime(0L, 0);
        checkCost(cost);
        this.cost = cost;
    }

    public void setDeadline(RelativeTime deadline) {
        if (deadline == null)
            deadline = period;
        checkDeadline(deadline);
        this.deadline = deadline;
    }

    public void setCostOverrunHandler(AsyncEventHandler handler) {
        overrunHandler = handler;
    }

    public void setDeadlineMissHandler(AsyncEventHandler handler) {
        missHandler = handler;
    }

    /**
     * The schedulers' utilisation test does not count processing groups, so valid values are
     * always feasible and are set.
     */
    public synchronized boolean setIfFeasible(RelativeTime period, RelativeTime cost, RelativeTime deadline) {
        checkPeriod(period);
        if (cost == null)
            cost = new RelativeTime(0L, 0);
        checkCost(cost);
        if (deadline == null)
            deadline = period;
        checkDeadline(deadline);

        this.period = period;
        this.cost = cost;
        this.deadline = deadline;
        return true;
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
