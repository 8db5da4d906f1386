package javax.realtime;

/**
 * A type of physical memory, named in PhysicalMemoryManager. Ranges are given as a start address
 * and a size.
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
}
