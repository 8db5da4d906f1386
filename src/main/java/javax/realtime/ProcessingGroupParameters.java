package javax.realtime;

/**
 * A budget of cost per period shared by the schedulable objects of a group.
 */
public class ProcessingGroupParameters {

    private RelativeTime period;
    private RelativeTime cost;

    Schedulable checkReversePtr;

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
     * Nothing reads the threads bound to a group, so none are kept.
     */
    void bind(RealtimeThread rt) {
    }

    void unbind(RealtimeThread rt) {
    }
}
