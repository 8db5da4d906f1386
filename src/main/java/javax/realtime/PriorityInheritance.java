package javax.realtime;

/**
 * The priority inheritance monitor policy, the default one. MonitorControl accepts only policies
 * in immortal memory, so the single instance is made there.
 */
public class PriorityInheritance extends MonitorControl {

    private static PriorityInheritance singleton = null;

    /**
     * Package-private so that ImmortalMemory.newInstance can call it.
     */
    PriorityInheritance() {
    }

    /**
     * Made on first call; MonitorControl compares policies with this instance by identity.
     */
    public static synchronized PriorityInheritance instance() {
        if (singleton == null) {
            try {
                singleton = (PriorityInheritance)ImmortalMemory.instance().newInstance(PriorityInheritance.class);
            } catch (Exception e) {
                throw new RuntimeException("Unexpected exception from newInstance: " + e);
            }
        }
        return singleton;
    }
}
