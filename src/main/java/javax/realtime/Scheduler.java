/*
 * Abstract base for schedulers that admit schedulables by a utilization test over one static
 * feasibility set, which every Scheduler instance shares. Each entry's load is its cost divided by
 * its period (periodic) or by its minimum interarrival time (sporadic). getLoad sums these loads,
 * and the total is compared with LOAD_LIMIT. internalSetIfFeasible first applies the new
 * parameters to the schedulable and then tests the load. On success it records the entry through
 * internalSetInFeasibility; on failure it restores the saved parameters. Adds, updates and
 * removals on the set run inside synchronized(this).
 */
package javax.realtime;

import java.util.Iterator;

public abstract class Scheduler {
    /**
     * Built on the ImmortalMemory instance and static, so it outlives any one scheduler.
     */
    private static RecycleBin recycleBin = new RecycleBin(ImmortalMemory.instance());
    /**
     * Static initializers run in textual order, so recycleBin is already set when this line runs;
     * swapping the two lines would pass null.
     */
    static RecyclingFeasibilitySet feasibilitySet = new RecyclingFeasibilitySet(Scheduler.recycleBin);

    /**
     * Set at class initialization; setDefaultScheduler replaces it without any check.
     */
    private static Scheduler defaultScheduler = PriorityScheduler.instance();


    /**
     * Written as a fraction, so 0.8 means 80 percent of one processor; both feasibility tests
     * compare a summed load against it.
     */
    float LOAD_LIMIT = 80.0f / 100;


    protected Scheduler() {
        super();
    }


    protected abstract boolean addToFeasibility(Schedulable schedulable);


    public abstract boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory);


    public abstract boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory,
            ProcessingGroupParameters group);


    public abstract boolean setIfFeasible(Schedulable schedulable, SchedulingParameters scheduling,
            ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group);


    public static Scheduler getDefaultScheduler() {
        return defaultScheduler;
    }


    public abstract String getPolicyName();


    public abstract boolean isFeasible();


    protected abstract boolean removeFromFeasibility(Schedulable schedulable);


    public static void setDefaultScheduler(Scheduler scheduler) {
        defaultScheduler = scheduler;
    }


    public abstract void fireSchedulable(Schedulable schedulable);


    /**
     * Checks the shared static set, so it also finds schedulables admitted by any other scheduler
     * instance.
     */
    boolean inFeasibility(Schedulable schedulable) {
        return Scheduler.feasibilitySet.contains(schedulable);
    }


    boolean validParameters(SchedulingParameters scheduling) {
        return false;
    }


    boolean validParameters(ReleaseParameters release, ProcessingGroupParameters group) {
        return false;
    }


    boolean validParameters(ReleaseParameters release) {
        return false;
    }


    private float getSchedulableLoad(Schedulable schedulable) {
        return getSchedulableLoad(schedulable.getReleaseParameters(), schedulable.getProcessingGroupParameters());
    }


    /**
     * Converts cost and period (or minimum interarrival) to nanoseconds and divides them as
     * floats. E.g. cost 2 ms with period 10 ms gives 2,000,000 / 10,000,000 = 0.2. A null release
     * gives 0. Any other release type counts as 2, which is above LOAD_LIMIT, so that entry alone
     * fails the test.
     */
    private float getSchedulableLoad(ReleaseParameters release, ProcessingGroupParameters group) {
        float load = 0.0f;

        if (release != null) {
            if (release instanceof PeriodicParameters) {
                PeriodicParameters periodicParameters = (PeriodicParameters) (release);
                // If cost or period is null, the load stays 0 for this entry.
                if ((periodicParameters.getCost() != null) && (periodicParameters.getPeriod() != null)) {
                    // The 1.0f converts the long nanosecond count to float before the division, so
                    // the result is not cut to 0 by integer division.
                    load += ((periodicParameters.getCostMillis() * 1000L * 1000L + periodicParameters.getCostNanos())
                            * 1.0f / (periodicParameters.getPeriodMillis() * 1000L * 1000L
                            + periodicParameters.getPeriodNanos())
                            * 1.0f);
                }
            }
            else if (release instanceof SporadicParameters) {
                SporadicParameters sporadicParameters = (SporadicParameters) (release);
                if ((sporadicParameters.getCost() != null) && (sporadicParameters.getMinimumInterarrival() != null)) {
                    load += ((sporadicParameters.getCostMillis() * 1000L * 1000L + sporadicParameters.getCostNanos())
                            * 1.0f / (sporadicParameters.getMitMillis() * 1000L * 1000L
                            + sporadicParameters.getMitNanos())
                            * 1.0f);
                }
            }
            else {
                load += 2f;
            }
        }
        return load;
    }


    /**
     * Applies the same formula to the fields stored in an entry, so the set can be summed without
     * going back to the Schedulable objects.
     */
    private float getSchedulableLoad(FeasibilityEntry entry) {
        float load = 0.0f;

        long costValue = entry.costMs * 1000L * 1000L + entry.costNs;
        if (entry.type == FeasibilityEntry.PERIODIC) {
            load += (costValue * 1.0f / (entry.periodMs * 1000L * 1000L + entry.periodNs) * 1.0f);
        }
        else if (entry.type == FeasibilityEntry.SPORADIC) {
            load += (costValue * 1.0f / (entry.mitMs * 1000L * 1000L + entry.mitNs) * 1.0f);
        }
        else {
            load += 2f;
        }
        return load;
    }


    /**
     * Sums over the whole shared set. Any Throwable during the iteration gives 0 instead of a
     * partial sum.
     */
    float getLoad() {
        float load = 0.0f;
        try {
            Iterator itr = Scheduler.feasibilitySet.iterator();
            while (itr.hasNext()) {
                load += getSchedulableLoad((FeasibilityEntry) (itr.next()));
            }
        }
        catch (Throwable t) {
            load = 0.0f;
        }
        return load;
    }


    /**
     * Fills in the processing group from the schedulable's current value and delegates; the null
     * check must come before that getter call.
     */
    boolean internalSetIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory) {
        if (schedulable == null) {
            throw new IllegalArgumentException("Null schedulable");
        }
        return internalSetIfFeasible(schedulable, release, memory, schedulable
                .getProcessingGroupParameters());
    }


    /**
     * Fills in the scheduling parameters from the schedulable and delegates to the five-argument
     * form.
     */
    boolean internalSetIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory,
            ProcessingGroupParameters group) {
        if (schedulable == null) {
            throw new IllegalArgumentException("Null schedulable");
        }
        return internalSetIfFeasible(schedulable, schedulable.getSchedulingParameters(), release, memory,
                group);
    }


    boolean internalSetIfFeasible(Schedulable schedulable, SchedulingParameters scheduling, ReleaseParameters release,
            MemoryParameters memory, ProcessingGroupParameters group) {

        if (schedulable == null) {
            throw new IllegalArgumentException("Null schedulable");
        }

        // Both validity checks run before any state changes, so a throw leaves the schedulable as
        // it was.
        if (!validParameters(release, group)) {
            throw new IllegalArgumentException("Argument values out of range");
        }

        if (!validParameters(scheduling)) {
            throw new IllegalArgumentException("Argument values out of range");
        }

        // An aperiodic release that is not sporadic has no minimum interarrival to give a load, so
        // it is refused with nothing changed.
        if ((release instanceof AperiodicParameters) && (!(release instanceof SporadicParameters))) {
            return false;
        }

        // All four current values are saved so the else branch can put them back if the load test
        // fails.
        SchedulingParameters savedScheduling = schedulable.getSchedulingParameters();
        ReleaseParameters savedRelease = schedulable.getReleaseParameters();
        MemoryParameters savedMemory = schedulable.getMemoryParameters();
        ProcessingGroupParameters savedGroup = schedulable.getProcessingGroupParameters();

        float oldLoad = 0.0f;

        // The new values must be on the schedulable before the load test, because
        // getSchedulableLoad(schedulable) reads them from it.
        schedulable.setSchedulingParameters(scheduling);
        schedulable.setReleaseParameters(release);
        schedulable.setMemoryParameters(memory);
        schedulable.setProcessingGroupParameters(group);

        // An entry already admitted took the new values with the set above, so it is subtracted
        // to count it once. E.g. total 0.6 with this entry now at 0.3: 0.6 - 0.3 + 0.3 = 0.6 fits.
        if (Scheduler.feasibilitySet.contains(schedulable)) {
            oldLoad = getSchedulableLoad(schedulable);
        }

        // E.g. a set total of 0.5 plus a new entry of 0.35 gives 0.85, which is above 0.8, so the
        // entry is rejected and its old parameters are restored.
        if ((getLoad() + getSchedulableLoad(schedulable) - oldLoad) <= LOAD_LIMIT) {
            // The isFeasible result of this call is ignored; success is reported as true.
            internalSetInFeasibility(schedulable);
            return true;
        }
        else {
            schedulable.setSchedulingParameters(savedScheduling);
            schedulable.setReleaseParameters(savedRelease);
            schedulable.setMemoryParameters(savedMemory);
            schedulable.setProcessingGroupParameters(savedGroup);
            return false;
        }
    }


    /**
     * Runs no load test. It adds the schedulable if it is absent, and either way returns
     * isFeasible.
     */
    boolean internalAddToFeasibility(Schedulable schedulable) {

        if (schedulable == null) {
            throw new IllegalArgumentException("Null schedulable");
        }

        if (!validParameters(schedulable.getReleaseParameters(), schedulable.getProcessingGroupParameters())) {
            throw new IllegalArgumentException("Argument values out of range");
        }

        // A schedulable bound to a different scheduler is rejected, even though the set it would
        // join is shared.
        if (schedulable.getScheduler() != this) {
            throw new IllegalArgumentException("Schedulable not associated with this scheduler.");
        }
        synchronized (this) {
            // The contains and add happen under one lock, so two calls on this instance cannot
            // both add the same schedulable.
            if (!Scheduler.feasibilitySet.contains(schedulable)) {
                Scheduler.feasibilitySet.add(schedulable);
            }
            else {
                return isFeasible();
            }
        }
        return isFeasible();
    }


    /**
     * Like internalAddToFeasibility, but an entry that already exists is refreshed from the
     * schedulable's current parameters by updateFromSO.
     */
    boolean internalSetInFeasibility(Schedulable schedulable) {
        if (schedulable == null) {
            throw new IllegalArgumentException("Null schedulable");
        }

        if (!validParameters(schedulable.getReleaseParameters(), schedulable.getProcessingGroupParameters())) {
            throw new IllegalArgumentException("Argument values out of range");
        }

        if (schedulable.getScheduler() != this) {
            throw new IllegalArgumentException("Schedulable not associated with this scheduler.");
        }

        synchronized (this) {


            FeasibilityEntry entry = Scheduler.feasibilitySet.get(schedulable);
            if (entry == null) {
                Scheduler.feasibilitySet.add(schedulable);
            }
            else {
                entry.updateFromSO(schedulable);
            }
        }
        return isFeasible();
    }


    /**
     * Returns false when the schedulable is not in the set; otherwise it removes the entry and
     * returns isFeasible.
     */
    boolean internalRemoveFromFeasibility(Schedulable schedulable) {

        if (schedulable == null) {
            throw new IllegalArgumentException("null schedulable passed");
        }
        synchronized (this) {
            if (Scheduler.feasibilitySet != null) {
                if (Scheduler.feasibilitySet.contains(schedulable)) {
                    Scheduler.feasibilitySet.remove(schedulable);
                    return isFeasible();
                }
            }
        }
        return false;
    }


    /**
     * Tests whether a release would fit for the entry with this hash, and changes nothing. E.g. a
     * total of 0.7, a current entry load of 0.2 and a new load of 0.3 give 0.7 + 0.3 - 0.2 = 0.8,
     * which still fits.
     */
    boolean setReleaseParametersIfFeasible(ReleaseParameters release, long hash) {

        float oldLoad = 0.0f;
        if (Scheduler.feasibilitySet.contains(hash)) {
            oldLoad = getSchedulableLoad(Scheduler.feasibilitySet.get(hash));
        }
        return ((getLoad() + getSchedulableLoad(release, null) - oldLoad) <= LOAD_LIMIT);
    }


    void updateReleaseParameters(ReleaseParameters params, long hash) {
    }

}
