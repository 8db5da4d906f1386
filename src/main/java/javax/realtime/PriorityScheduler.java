package javax.realtime;

/**
 * Fixed-priority preemptive scheduler, the default scheduler. Its realtime band is MIN_PRIORITY
 * to MAX_PRIORITY, directly below HighPriorityScheduler's; priorities 1 to 10 below the band are
 * plain Java priorities. Admission is the utilisation test of Scheduler.
 */
public class PriorityScheduler extends Scheduler {

    public static final int MAX_PRIORITY = 38;
    public static final int MIN_PRIORITY = 11;

    /**
     * No initializer: Scheduler's static initializer calls instance(), which may happen while this
     * class is still being initialized, and an initializer would then overwrite the instance.
     */
    private static PriorityScheduler instance;

    private static PriorityParameters maxHeapPriorityParameters;

    protected PriorityScheduler() {
        super();
    }

    /**
     * The instance is made in immortal memory, so no-heap threads may use it.
     */
    public static synchronized PriorityScheduler instance() {
        if (instance == null) {
            try {
                instance = (PriorityScheduler) ImmortalMemory.instance().newInstance(PriorityScheduler.class);
            }
            catch (Exception e) {
                throw new RuntimeException("Unexpected exception from newInstance: " + e);
            }
        }
        return instance;
    }

    /**
     * The parameters of the heap event dispatcher and of no-heap helpers, compared by identity.
     * Made once in immortal memory.
     */
    static synchronized PriorityParameters getMaxHeapPriorityParameters() {
        if (maxHeapPriorityParameters == null) {
            try {
                maxHeapPriorityParameters = (PriorityParameters) ImmortalMemory.instance().newInstance(
                        PriorityParameters.class.getConstructor(new Class[] { Integer.TYPE }),
                        new Object[] { Integer.valueOf(MAX_PRIORITY) });
            }
            catch (Exception e) {
                throw new RuntimeException("Unexpected exception from newInstance: " + e);
            }
        }
        return maxHeapPriorityParameters;
    }

    /**
     * The native realtime priority for a priority, or -1 below MIN_PRIORITY, where the Java
     * priority is used instead. HighPriorityScheduler's band maps to itself as well.
     */
    static int priorityToRTPriority(int priority) {
        return priority < MIN_PRIORITY ? -1 : priority;
    }

    protected boolean addToFeasibility(Schedulable schedulable) {
        return internalAddToFeasibility(schedulable);
    }

    protected boolean removeFromFeasibility(Schedulable schedulable) {
        return internalRemoveFromFeasibility(schedulable);
    }

    public boolean isFeasible() {
        return getLoad() <= LOAD_LIMIT;
    }

    public boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory) {
        return internalSetIfFeasible(schedulable, release, memory);
    }

    public boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory,
            ProcessingGroupParameters group) {
        return internalSetIfFeasible(schedulable, release, memory, group);
    }

    public boolean setIfFeasible(Schedulable schedulable, SchedulingParameters scheduling,
            ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group) {
        return internalSetIfFeasible(schedulable, scheduling, release, memory, group);
    }

    /**
     * Releases an AsyncEventHandler as a fire of its event would.
     */
    public void fireSchedulable(Schedulable schedulable) {
        if (schedulable instanceof AsyncEventHandler) {
            ((AsyncEventHandler) schedulable).handle();
        } else {
            throw new UnsupportedOperationException("Only AsyncEventHandlers can be fired");
        }
    }

    public String getPolicyName() {
        return "Fixed Priority";
    }

    public int getMaxPriority() {
        return MAX_PRIORITY;
    }

    public int getNormPriority() {
        return (MAX_PRIORITY + MIN_PRIORITY) / 2;
    }

    /**
     * A new object on every call, made in the caller's current memory area.
     */
    public ReleaseParameters getDefaultReleaseParameters() {
        return new AperiodicParameters();
    }

    public SchedulingParameters getDefaultSchedulingParameters() {
        return new PriorityParameters(getNormPriority());
    }

    /**
     * Priorities from 1 up to MAX_PRIORITY; those below MIN_PRIORITY run as Java priorities.
     */
    boolean validParameters(SchedulingParameters scheduling) {
        if (!(scheduling instanceof PriorityParameters))
            return false;
        int priority = ((PriorityParameters) scheduling).getPriority();
        return priority >= Thread.MIN_PRIORITY && priority <= MAX_PRIORITY;
    }

    /**
     * Release parameters check their own values when set, and any kind is accepted; the
     * feasibility test decides on the load.
     */
    boolean validParameters(ReleaseParameters release) {
        return true;
    }

    boolean validParameters(ReleaseParameters release, ProcessingGroupParameters group) {
        return true;
    }

    /**
     * Refreshes the stored entry of the schedulable with that hash, if it was admitted.
     */
    void updateReleaseParameters(ReleaseParameters release, long hash) {
        FeasibilityEntry entry = Scheduler.feasibilitySet.get(hash);
        if (entry != null) {
            entry.setReleaseParameters(release);
        }
    }

    /**
     * Nothing reads the highest priority a heap or no-heap schedulable object was started with,
     * so it is not kept.
     */
    void updateHeapSOThreshold(int priority) {
    }

    void updateNoHeapSOThreshold(int priority) {
    }
}
