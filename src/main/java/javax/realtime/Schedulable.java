/*
 * Declares the paired getters and setters for the memory, processing-group, release and scheduling
 * parameters that every scheduled object exposes; as a Runnable it also carries the code its
 * scheduler runs.
 */
package javax.realtime;

/**
 * An object the scheduler manages, such as a RealtimeThread or an AsyncEventHandler.
 */
public interface Schedulable extends Runnable {

    public MemoryParameters getMemoryParameters();

    /**
     * RecyclingFeasibilitySet.add marks an entry as a group member only when this returns
     * non-null.
     */
    public ProcessingGroupParameters getProcessingGroupParameters();

    public ReleaseParameters getReleaseParameters();

    public Scheduler getScheduler();

    public SchedulingParameters getSchedulingParameters();

    public void setMemoryParameters(MemoryParameters memory);

    public void setProcessingGroupParameters(ProcessingGroupParameters group);

    public void setReleaseParameters(ReleaseParameters release);

    public void setSchedulingParameters(SchedulingParameters scheduling);
}
