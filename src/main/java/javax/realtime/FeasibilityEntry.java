package javax.realtime;

/**
 * A flat copy of one schedulable object's parameters, held as millisecond and nanosecond pairs
 * plus flags, so feasibility code can read plain fields.
 */
class FeasibilityEntry {

    /**
     * The following integer constants are used for different kinds of
     * schedulable objects. <BR>
     */
    static final int APERIODIC = 0;
    static final int PERIODIC  = 1;
    static final int SPORADIC  = 2;

    /**
     * One of APERIODIC, PERIODIC or SPORADIC. The default 0 equals APERIODIC.
     */
    int type;         //type of schedulable object stored in Feasibility table
    boolean groupMember;

    long startMs;         //start field in PeriodicParameters
    int startNs;
    long periodMs;        //period field in PeriodicParameters
    int periodNs;
    long costMs;          //cost field in ReleaseParameters
    int costNs;
    long deadlineMs;      //deadline field in ReleaseParameters
    int deadlineNs;
    boolean hasMissHandler;//miss field in ReleaseParameters
    boolean missHandlerInHeap;//miss field in ReleaseParameters
    boolean hasOverrunHandler;//overrun field in ReleaseParameters
    boolean overrunHandlerInHeap;//overrun field in ReleaseParameters
    long mitMs;           //minimum interarrival time in SporadicParameters
    int mitNs;

    int priority;         //from PriorityParameters in SchedulingParameters
    int importance;       //from ImportanceParameters in SchedulingParameter

    long groupPeriodMs;  // from processing group parameters
    int  groupPeriodNs;
    long groupCostMs;    // from processing group parameters
    int  groupCostNs;

    long threadHashCode;  //RealtimeThread/NoHeapRealtimeThread uniquely identified
    //by the hash code of the thread

    long maxMemoryArea;   //from MemoryParameters
    long maxImmortal;
    long allocationRate;

    /**
     * Copies the values of the given release parameters into this entry.
     */
    void setReleaseParameters(ReleaseParameters rel) {
        // Fields are read directly rather than through getters.
        deadlineMs = rel.deadlineMillis;
        deadlineNs = rel.deadlineNanos;

        costMs = rel.costMillis;
        costNs = rel.costNanos;

        AsyncEventHandler miss = rel.getDeadlineMissHandler();
        // The InHeap flags are always false when the handler is absent.
        if (miss == null) {
            hasMissHandler = false;
            missHandlerInHeap = false;
        } else {
            hasMissHandler = true;
            missHandlerInHeap =
                (MemoryArea.getMemoryArea(miss) instanceof HeapMemory);
        }

        AsyncEventHandler overrun = rel.getCostOverrunHandler();
        if( overrun == null ) {
            hasOverrunHandler = false;
            overrunHandlerInHeap = false;
        } else {
            hasOverrunHandler = true;
            overrunHandlerInHeap =
                (MemoryArea.getMemoryArea(overrun) instanceof HeapMemory);
        }
        // Only the fields of the matching kind are overwritten, and the rest keep earlier values.
        // For example, switching from periodic to sporadic leaves periodMs set. Sporadic is tested
        // before aperiodic, so an object that is both is classed SPORADIC. Other kinds leave type
        // unchanged.
        if (rel instanceof PeriodicParameters) {
            type = PERIODIC;
            PeriodicParameters prel = (PeriodicParameters)rel;

            periodMs = prel.periodMillis;
            periodNs = prel.periodNanos;
            startMs = prel.startMillis;
            startNs = prel.startNanos;

        } else if (rel instanceof SporadicParameters) {
            type = SPORADIC;
            SporadicParameters srel = (SporadicParameters)rel;

            mitMs = srel.mitMillis;
            mitNs = srel.mitNanos;
        } else if (rel instanceof AperiodicParameters) {
            type = APERIODIC;
        }
    }

    /**
     * Updates the parameters of this entry from the SO directly.
     */
    void updateFromSO(Schedulable so) {
        // Null parameter objects are skipped, so earlier values remain.
        if (so.getMemoryParameters() != null)
            setMemoryParameters(so.getMemoryParameters());

        if (so.getReleaseParameters() != null)
            setReleaseParameters(so.getReleaseParameters());

        if (so.getSchedulingParameters() != null)
            setSchedulingParameters(so.getSchedulingParameters());
    }

    void setSchedulingParameters(SchedulingParameters schedParams) {
        // ImportanceParameters is tested first because it also supplies a priority. Other kinds
        // leave both fields unchanged.
        if (schedParams instanceof ImportanceParameters) {
            importance = ((ImportanceParameters)schedParams).getImportance();
            priority   = ((ImportanceParameters)schedParams).getPriority();
        } else if (schedParams instanceof PriorityParameters) {
            priority   = ((PriorityParameters)schedParams).getPriority();
        }
    }

    /**
     * parameters must not be null.
     */
    void setGroupParameters(ProcessingGroupParameters parameters) {
        groupCostMs   = parameters.getCostMillis();
        groupCostNs   = parameters.getCostNanos();
        groupPeriodMs = parameters.getPeriodMillis();
        groupPeriodNs = parameters.getPeriodNanos();
    }

    void setMemoryParameters(MemoryParameters memParams) {
        maxMemoryArea = memParams.getMaxMemoryArea();
        maxImmortal   = memParams.getMaxImmortal();
        allocationRate = memParams.getAllocationRate();
    }
}
