package javax.realtime;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The feasibility entries of every admitted schedulable, keyed by the schedulable's hash code.
 * Entries come from a RecycleBin and go back to it on removal. The set is static in Scheduler
 * while each scheduler only locks itself, so every method is synchronized.
 */
class RecyclingFeasibilitySet {

    private RecycleBin bin;

    /**
     * Made in the bin's area, like the entries.
     */
    private FeasibilityEntry[] entries;
    private int count;

    RecyclingFeasibilitySet(RecycleBin bin) {
        this.bin = bin;
    }

    /**
     * The key of a schedulable; SchedulerRefRecycler matches holders on the same value.
     */
    static long findSOHash(Schedulable s) {
        return s.hashCode();
    }

    private int indexOf(long hash) {
        for (int i = 0; i < count; i++) {
            if (entries[i].threadHashCode == hash) {
                return i;
            }
        }
        return -1;
    }

    synchronized boolean contains(Schedulable s) {
        return indexOf(findSOHash(s)) >= 0;
    }

    synchronized boolean contains(long hash) {
        return indexOf(hash) >= 0;
    }

    synchronized FeasibilityEntry get(Schedulable s) {
        return get(findSOHash(s));
    }

    synchronized FeasibilityEntry get(long hash) {
        int i = indexOf(hash);
        return i < 0 ? null : entries[i];
    }

    /**
     * Adds an entry filled from the schedulable's current parameters.
     */
    synchronized void add(Schedulable so) {
        FeasibilityEntry entry;
        try {
            entry = (FeasibilityEntry) bin.newInstance(FeasibilityEntry.class);
        }
        catch (Exception e) {
            throw new RuntimeException("Unexpected exception from newInstance: " + e);
        }
        // A recycled entry still holds the values of its last use.
        entry.type = FeasibilityEntry.APERIODIC;
        entry.groupMember = false;
        entry.threadHashCode = findSOHash(so);
        entry.updateFromSO(so);
        ProcessingGroupParameters group = so.getProcessingGroupParameters();
        if (group != null) {
            entry.groupMember = true;
            entry.setGroupParameters(group);
        }

        if (entries == null || count == entries.length) {
            FeasibilityEntry[] larger = (FeasibilityEntry[]) bin.area.newArray(FeasibilityEntry.class,
                    entries == null ? 8 : entries.length * 2);
            if (entries != null)
                System.arraycopy(entries, 0, larger, 0, count);
            entries = larger;
        }
        entries[count++] = entry;
    }

    synchronized void remove(Schedulable so) {
        int i = indexOf(findSOHash(so));
        if (i < 0)
            return;
        FeasibilityEntry entry = entries[i];
        entries[i] = entries[--count];
        entries[count] = null;
        bin.recycleObject(entry);
    }

    /**
     * Iterates over a copy, so adds and removes during the iteration cannot make it fail.
     */
    synchronized Iterator iterator() {
        Object[] snapshot = new Object[count];
        if (count > 0)
            System.arraycopy(entries, 0, snapshot, 0, count);
        return Arrays.asList(snapshot).iterator();
    }
}
