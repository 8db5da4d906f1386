package javax.realtime;

/**
 * Base of the garbage collectors.
 */
public abstract class GarbageCollector {

    /**
     * The longest time the collector can keep a schedulable object from running.
     */
    public abstract RelativeTime getPreemptionLatency();
}
