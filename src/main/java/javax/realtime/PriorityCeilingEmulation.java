package javax.realtime;

import com.obdeto.HighPriorityScheduler;

/**
 * The priority ceiling emulation monitor policy. There is one instance per ceiling, made in
 * immortal memory on first request, since MonitorControl accepts only immortal policies.
 */
public class PriorityCeilingEmulation extends MonitorControl {

    /**
     * A ceiling must cover every priority a thread may lock with, from the bottom of
     * PriorityScheduler to the top of HighPriorityScheduler, the band above it.
     */
    private static final int MIN_CEILING = PriorityScheduler.MIN_PRIORITY;
    private static final int MAX_CEILING = HighPriorityScheduler.MAX_PRIORITY;

    private static PriorityCeilingEmulation[] instances =
        new PriorityCeilingEmulation[MAX_CEILING - MIN_CEILING + 1];

    private int ceiling;

    /**
     * Package-private so that ImmortalMemory.newInstance can call it.
     */
    PriorityCeilingEmulation(int ceiling) {
        this.ceiling = ceiling;
    }

    /**
     * Returns the instance for this ceiling, the same one on every call.
     *
     * @throws IllegalArgumentException if ceiling is not a valid priority.
     */
    public static synchronized PriorityCeilingEmulation instance(int ceiling) {
        if (ceiling < MIN_CEILING || ceiling > MAX_CEILING) {
            throw new IllegalArgumentException("Invalid ceiling priority: " + ceiling);
        }
        if (instances[ceiling - MIN_CEILING] == null) {
            try {
                instances[ceiling - MIN_CEILING] = (PriorityCeilingEmulation)ImmortalMemory.instance().newInstance(
                    PriorityCeilingEmulation.class.getDeclaredConstructor(new Class[] {Integer.TYPE}),
                    new Object[] {Integer.valueOf(ceiling)});
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unexpected exception from newInstance: " + e);
            }
        }
        return instances[ceiling - MIN_CEILING];
    }

    /**
     * True only for instances handed out by instance(int).
     */
    static synchronized boolean isKnownInstance(MonitorControl policy) {
        if (!(policy instanceof PriorityCeilingEmulation)) {
            return false;
        }
        int c = ((PriorityCeilingEmulation)policy).ceiling;
        return c >= MIN_CEILING && c <= MAX_CEILING && instances[c - MIN_CEILING] == policy;
    }

    public int getCeiling() {
        return ceiling;
    }

    /**
     * The ceiling used when this is the default policy; the same as getCeiling().
     */
    public int getDefaultCeiling() {
        return ceiling;
    }
}
