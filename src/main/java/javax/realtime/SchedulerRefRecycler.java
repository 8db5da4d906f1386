/*
 * Keeps a singly linked live list of holders, each recording a RealtimeThread's scheduler,
 * execution environment and hash, plus a free list of detached holders that later adds reuse. add
 * takes a holder from the free list, allocating one in the recycler's own memory area only when
 * that list is empty, and pushes it onto the live list. remove moves the matching holder back to
 * the free list. Lookups match by hash value, and every operation except the private locate
 * synchronizes on the recycler.
 */
package javax.realtime;

class SchedulerRefRecycler {
    SchedRefHolder live;
    SchedRefHolder free;


    /**
     * Captured once at construction, so new holders are allocated in the same area as the recycler
     * that links to them.
     */
    MemoryArea myMemoryArea = MemoryArea.getMemoryArea(this);


    synchronized void add(RealtimeThread rt) {
        // A matching hash already in the live list is treated as a duplicate and rejected.
        if (locate(rt) != -1) {
            throw new RuntimeException("SchedulerRefRecycler.add() duplicate entry");
        }


        // New holders are allocated only when no recycled holder is available.
        if (free == null) {
            try {
                free = (SchedRefHolder) myMemoryArea.newInstance(SchedRefHolder.class);
            }
            catch (Exception e) {
                throw new RuntimeException("Unexpected exception from newInstance: " + e);
            }
        }
        SchedRefHolder holder = free;
        free = holder.next;
        holder.sched = rt.getScheduler();
        holder.execEnv = rt.getExecEnv();
        holder.hash = RecyclingFeasibilitySet.findSOHash(rt);
        // New holders go at the head of the list, so index 0 in elementAt is the most recently
        // added.
        holder.next = live;
        live = holder;
    }


    synchronized boolean remove(RealtimeThread rt) {
        final int hash = rt.hashCode();
        SchedRefHolder prev = null;
        SchedRefHolder node = live;

        while (node != null) {
            if (node.hash == hash) {
                if (prev == null) {
                    live = node.next;
                }
                else {
                    prev.next = node.next;
                }
                // The unlinked holder is pushed onto the free list for the next add to reuse.
                node.next = free;
                free = node;
                return true;
            }

            prev = node;
            node = node.next;
        }

        return false;
    }


    synchronized int size() {
        int count = 0;
        for (SchedRefHolder holder = live; holder != null; holder = holder.next) {
            count++;
        }
        return count;
    }


    synchronized boolean contains(RealtimeThread rt) {
        final int hash = rt.hashCode();
        for (SchedRefHolder holder = live; holder != null; holder = holder.next) {
            if (holder.hash == hash) {
                return true;
            }
        }
        return false;
    }


    /**
     * Not synchronized itself; its only caller, add, already holds the lock.
     */
    private int locate(RealtimeThread key) {
        final int hash = key.hashCode();
        int index = 0;
        SchedRefHolder holder = live;
        while (holder != null) {
            if (holder.hash == hash) {
                return index;
            }
            holder = holder.next;
            index++;
        }
        return -1;
    }


    synchronized SchedRefHolder find(RealtimeThread rt) {
        final int hash = rt.hashCode();
        for (SchedRefHolder holder = live; holder != null; holder = holder.next) {
            if (holder.hash == hash) {
                return holder;
            }
        }
        return null;
    }


    /**
     * Walks from the head of the list; a negative i or an i of at least size() reaches the end and
     * throws.
     */
    synchronized SchedRefHolder elementAt(int i) {
        int count = 0;
        SchedRefHolder node;

        for (node = live; node != null; node = node.next) {
            if (count == i) {
                return node;
            }
            count++;
        }
        throw new IndexOutOfBoundsException();
    }


}
