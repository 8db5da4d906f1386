package javax.realtime;

/**
 * Aperiodic parameters with no deadline (Long.MAX_VALUE ms, 999999 ns), shared by every
 * NoHeapRealtimeThread helper. The one instance lives in immortal memory so that no-heap threads
 * may use it.
 */
class NoDeadlineParams extends AperiodicParameters {

    private static NoDeadlineParams instance;

    static synchronized NoDeadlineParams instance() {
        if (instance == null) {
            try {
                instance = (NoDeadlineParams) ImmortalMemory.instance().newInstance(NoDeadlineParams.class);
            }
            catch (Exception e) {
                throw new RuntimeException("Unexpected exception from newInstance: " + e);
            }
        }
        return instance;
    }
}
