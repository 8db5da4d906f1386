package javax.realtime;

/**
 * A type of physical memory, registered with PhysicalMemoryManager under a name. Ranges are given
 * as a start address and a size.
 */
public interface PhysicalMemoryTypeFilter {

    /** Whether the range is all of this type. */
    public boolean contains(long base, long size);

    /** Start of a range of this type at or after base, or -1 if there is none. */
    public long find(long base, long size);

    /** The virtual address at which the physical range is mapped. */
    public long vFind(long base, long size);

    /** Configures the range once it is mapped at vBase. */
    public void initialize(long base, long vBase, long size);

    /** Whether the range is present in the system now. */
    public boolean isPresent(long base, long size);

    /** Whether memory of this type may be removed. */
    public boolean isRemovable();

    public void onInsertion(long base, long size, AsyncEvent ae);

    public void onInsertion(long base, long size, AsyncEventHandler aeh);

    public void onRemoval(long base, long size, AsyncEvent ae);

    public void onRemoval(long base, long size, AsyncEventHandler aeh);

    public boolean unregisterInsertionEvent(long base, long size, AsyncEvent ae);

    public boolean unregisterRemovalEvent(long base, long size, AsyncEvent ae);

    /** The protection bits the mapping needs (PROT_ values). */
    public int getVMAttributes();

    /** The flags the mapping needs (MAP_ values). */
    public int getVMFlags();
}
