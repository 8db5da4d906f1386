/*
 * Holds three limits for realtime threads, namely memory-area use, immortal use and allocation
 * rate, each either non-negative or NO_MAX for no limit. The plain rate setter only validates.
 * Each IfFeasible setter first asks native code for the current usage of every bound thread,
 * identified by its execution environment, and refuses a limit some thread already goes past. bind
 * and unbind maintain that thread list under the same lock as the IfFeasible setters, so the list
 * does not change during a check. Clones start with no bound threads.
 */
package javax.realtime;

public class MemoryParameters implements Cloneable {

    /**
     * All three start at NO_MAX, though every constructor path overwrites them.
     */
    private long maxMemoryArea = NO_MAX;
    private long maxImmortal = NO_MAX;
    private long allocationRate = NO_MAX;

    Schedulable checkReversePtr;

    /**
     * -1 marks no limit and is the only negative value the validators accept: -1 passes, -2
     * throws.
     */
    public static final long NO_MAX = -1;

    /**
     * Threads bound through bind; each holder carries the execution environment the native usage
     * queries take.
     */
    private SchedulerRefRecycler associatedThreads = new SchedulerRefRecycler();

    /**
     * Allocation rate is left unlimited.
     */
    public MemoryParameters(long maximumMemoryArea, long maximumImmortal )
    throws IllegalArgumentException {
        this(maximumMemoryArea, maximumImmortal, NO_MAX);
    }

    public MemoryParameters(long maximumMemoryArea, long maximumImmortal, long allocationRate )
    throws IllegalArgumentException {

        if (maximumMemoryArea < 0 && maximumMemoryArea != NO_MAX) {
            throw new IllegalArgumentException("Illegal maxMemoryArea parameter");
        }

        if (maximumImmortal < 0 && maximumImmortal != NO_MAX) {
            throw new IllegalArgumentException("Illegal maxImmortal parameter");
        }

        if (allocationRate < 0 && allocationRate != NO_MAX) {
            throw new IllegalArgumentException("Illegal allocationRate parameter");
        }

        maxMemoryArea = maximumMemoryArea;
        maxImmortal = maximumImmortal;
        this.allocationRate = allocationRate;
    }

    public long getAllocationRate() {
        return (allocationRate);
    }

    public long getMaxImmortal() {
        return maxImmortal;
    }

    public long getMaxMemoryArea() {
        return maxMemoryArea;
    }

    /**
     * Only validates; unlike setAllocationRateIfFeasible it neither inspects bound threads nor
     * takes the lock.
     */
    public void setAllocationRate(long rate) {

        if (rate < 0 && rate != NO_MAX) {
            throw new IllegalArgumentException("Illegal allocationRate parameter");
        } else {
            allocationRate = rate;
        }
    }

    /**
     * Returns false and keeps the old limit if any bound thread's immortal use already exceeds
     * value. With no bound threads, or for NO_MAX, it always succeeds.
     */
    public synchronized boolean setMaxImmortalIfFeasible(long value) {

        if (value < 0 && value != NO_MAX) {
            throw new IllegalArgumentException("Illegal maximum parameter");
        }

        // With NO_MAX the count is 0, so no thread is queried and the limit is always set.
        int size = value == NO_MAX ? 0 : associatedThreads.size();
        for (int i = 0; i < size; i++) {
            long env = associatedThreads.elementAt(i).execEnv;
            if (getImmortalUsed0(env) > value) {
                return false;
            }
        }
        maxImmortal = value;
        return true;
    }

    public synchronized boolean setMaxMemoryAreaIfFeasible(long value) {

        if (value < 0 && value != NO_MAX) {
            throw new IllegalArgumentException("Illegal maximum parameter");
        }

        // Example: for value 4096 and one bound thread using 5000, the check fails and false is
        // returned with maxMemoryArea unchanged.
        int size = value == NO_MAX ? 0 : associatedThreads.size();
        for (int i = 0; i < size; i++) {
            long env = associatedThreads.elementAt(i).execEnv;
            if (getMemoryUsed0(env) > value) {
                return false;
            }
        }
        maxMemoryArea = value;
        return true;
    }

    public synchronized boolean setAllocationRateIfFeasible(long rate) {

        if (rate < 0 && rate != NO_MAX) {
            throw new IllegalArgumentException("Illegal allocationRate parameter");
        }

        int size = rate == NO_MAX ? 0 : associatedThreads.size();
        for (int i = 0; i < size; i++) {
            long env = associatedThreads.elementAt(i).execEnv;
            long heapUsed = getHeapUsed0(env);
            long startTime = getStartTime0(env);
            // Integer division, for example 1000 / 300 gives 3, which fails for a requested rate
            // of 2.
            long calcRate = heapUsed / startTime;
            if (calcRate > rate) {
                return false;
            }
        }
        allocationRate = rate;
        return true;
    }

    /**
     * A thread already in the list is not added again; only its stored execution environment is
     * refreshed.
     */
    synchronized void bind(RealtimeThread rt) {
        SchedRefHolder holder = associatedThreads.find(rt);
        if (holder == null) {
            associatedThreads.add(rt);
        } else {
            holder.execEnv = rt.getExecEnv();
        }
    }

    synchronized void unbind(RealtimeThread rt) {
        associatedThreads.remove(rt);
    }

    static native long getImmortalUsed0(long execEnv);
    static native long getMemoryUsed0(long execEnv);

    static native long getHeapUsed0(long execEnv);
    static native long getStartTime0(long execEnv);

    /**
     * associatedThreads is nulled around super.clone so the copy never shares this list, then
     * restored; the lock keeps bind, unbind and the setters from seeing it null.
     */
    public synchronized Object clone() {
    	try {
    		// Shallow copy
            SchedulerRefRecycler savedThreads;
            savedThreads = this.associatedThreads;
            this.associatedThreads = null;
    		MemoryParameters clone = (MemoryParameters)super.clone();
            this.associatedThreads = savedThreads;
            // Except the associated thread list. The clone won't have anything in the associated thread list
            clone.associatedThreads = new SchedulerRefRecycler();
    		return clone;
    	} catch (CloneNotSupportedException e) {
    		throw new RuntimeException (e.getMessage());
    	}
    }
}
