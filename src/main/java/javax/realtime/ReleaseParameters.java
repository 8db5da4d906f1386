package javax.realtime;

/**
 * Cost, deadline and the overrun and miss handlers of a schedulable. The millisecond and
 * nanosecond values are cached in fields so that feasibility code and the threads read them
 * directly. The getters take no lock: the feasibility set calls them while holding its own.
 */
public abstract class ReleaseParameters implements Cloneable {

    RelativeTime cost;
    RelativeTime deadline;
    /**
     * Used by internalSetDeadline for a null deadline; PeriodicParameters keeps it at the period.
     */
    RelativeTime defaultDeadline;

    long costMillis;
    int costNanos;
    long deadlineMillis;
    int deadlineNanos;

    AsyncEventHandler overrunHandler;
    AsyncEventHandler missHandler;

    // Cached by internalSetMissHandlerUnchecked.
    private boolean hasMissHandler;
    private boolean hasHeapMissHandler;
    private long missHandlerHash;

    /**
     * The threads bound to these parameters, with their schedulers.
     */
    SchedulerRefRecycler schedSet = new SchedulerRefRecycler();

    Schedulable checkReversePtr;

    protected ReleaseParameters() {
    }

    /**
     * The copy is bound to no thread and gets its own cost and deadline objects.
     */
    public Object clone() {
        ReleaseParameters copy;
        try {
            copy = (ReleaseParameters) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage());
        }
        copy.schedSet = new SchedulerRefRecycler();
        copy.checkReversePtr = null;
        copy.cost = cost == null ? null : (RelativeTime) cost.clone();
        copy.deadline = deadline == null ? null : (RelativeTime) deadline.clone();
        return copy;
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

    public void setCost(RelativeTime cost) {
        internalSetCost(cost);
    }

    public void setDeadline(RelativeTime deadline) {
        internalSetDeadline(deadline);
    }

    RelativeTime internalGetCost() {
        return cost;
    }

    RelativeTime internalGetDeadline() {
        return deadline;
    }

    long getCostMillis() {
        return costMillis;
    }

    int getCostNanos() {
        return costNanos;
    }

    synchronized void internalSetCost(RelativeTime cost) {
        checkCost(cost);
        internalSetCostNoCheck(cost);
        updateSchedulables();
    }

    /**
     * A null deadline means a copy of the default deadline, or no deadline when there is none.
     * PeriodicParameters overrides this to let the schedulers validate the change.
     */
    synchronized void internalSetDeadline(RelativeTime deadline) {
        if (deadline == null) {
            if (defaultDeadline != null)
                deadline = new RelativeTime(defaultDeadline);
            else
                deadline = new RelativeTime(Long.MAX_VALUE, AperiodicParameters.DEFAULT_DEADLINE_NS);
        }
        checkDeadline(deadline);
        internalSetDeadlineNoCheck(deadline);
        updateSchedulables();
    }

    void internalSetCostNoCheck(RelativeTime cost) {
        this.cost = cost;
        costMillis = cost.getMilliseconds();
        costNanos = cost.getNanoseconds();
    }

    void internalSetDeadlineNoCheck(RelativeTime deadline) {
        this.deadline = deadline;
        deadlineMillis = deadline.getMilliseconds();
        deadlineNanos = deadline.getNanoseconds();
    }

    /**
     * The hash lets a thread see that the handler changed since it installed one.
     */
    void internalSetMissHandlerUnchecked(AsyncEventHandler handler) {
        missHandler = handler;
        hasMissHandler = handler != null;
        hasHeapMissHandler = handler != null && MemoryArea.getMemoryArea(handler) instanceof HeapMemory;
        missHandlerHash = handler == null ? 0 : System.identityHashCode(handler);
    }

    boolean hasMissHandler() {
        return hasMissHandler;
    }

    boolean hasHeapMissHandler() {
        return hasHeapMissHandler;
    }

    long getMissHandlerHash() {
        return missHandlerHash;
    }

    /**
     * Zero is a valid cost.
     */
    void checkCost(RelativeTime cost) {
        if (cost == null)
            throw new IllegalArgumentException("null cost");
        if (RelativeTime.isNegative(cost))
            throw new IllegalArgumentException("cost < 0");
    }

    void checkDeadline(RelativeTime deadline) {
        if (deadline == null)
            throw new IllegalArgumentException("null deadline");
        if (RelativeTime.isNegative(deadline) || RelativeTime.isZero(deadline))
            throw new IllegalArgumentException("deadline <= 0");
    }

    /**
     * A thread that is already bound only has its execution environment and scheduler refreshed,
     * so it is never listed twice.
     */
    synchronized void bind(RealtimeThread rt) {
        SchedRefHolder holder = schedSet.find(rt);
        if (holder == null) {
            schedSet.add(rt);
        } else {
            holder.execEnv = rt.getExecEnv();
            holder.sched = rt.getScheduler();
        }
    }

    synchronized void unbind(RealtimeThread rt) {
        schedSet.remove(rt);
    }

    /**
     * Tells the scheduler of every bound thread that the values changed.
     */
    void updateSchedulables() {
        for (int i = 0; i < schedSet.size(); i++) {
            SchedRefHolder s = schedSet.elementAt(i);
            s.sched.updateReleaseParameters(this, s.hash);
        }
    }
}
