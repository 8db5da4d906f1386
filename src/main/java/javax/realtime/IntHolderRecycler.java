/*
 * Keeps a multiset of int values in a singly linked list of holders and recycles removed holders
 * through a free list, so add allocates a new holder only when that free list is empty. Each
 * method synchronizes on the recycler.
 */
package javax.realtime;

class IntHolderRecycler 
{
    IntHolder live;
    IntHolder free;
    MemoryArea myMemoryArea = MemoryArea.getMemoryArea(this);
	    
    final synchronized void add(int val) {
	if (free == null) {
	    try {
		// The holder is allocated in the memory area that holds this recycler, and any failure
		// becomes a RuntimeException.
		free = (IntHolder) myMemoryArea.newInstance(IntHolder.class);
	    }
	    catch (Exception e) {
		throw
		    new RuntimeException("Error in MA.newInstance()");
	    }
	}
	IntHolder m = free;
	free = m.next;
	m.val = val;
	// Values are pushed at the head, so elementAt(0) is the latest added; duplicates are kept.
	m.next = live;
	live = m;
    }

    /**
     * Unlinks only the first matching holder and returns it to the free list.
     */
    final synchronized boolean remove(int val) {
        IntHolder prev = null;
        for (IntHolder m = live; m != null; m = m.next) {
            if (m.val == val) {
                if (prev == null)
                    live = m.next;
                else
                    prev.next = m.next;
                m.next = free;
                free = m;
                return true;
            }
            prev = m;
        }
        return false;
    }

    final synchronized int size() {
        int n = 0;
        for (IntHolder nt = live; nt != null; nt = nt.next)
            ++n;
        return n;
    }

    final synchronized boolean find(int val) {
        for (IntHolder m = live; m != null; m = m.next) {
            if (m.val == val)
                return true;
        }
        return false;
    }

    synchronized int elementAt(int i) {
	int n = 0;
        for (IntHolder m = live; m != null; m = m.next) {
	    if (n == i)
		return m.val;
	    n++;
	}
	throw new IndexOutOfBoundsException();
    }

    static class IntHolder {
	IntHolder next;
	int val;
    }
}
