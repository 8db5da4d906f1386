package javax.realtime;

import com.obdeto.DefaultPhysicalMemoryFilter;

/**
 * Hands out ranges of physical memory to the physical memory areas. A type is SHARED, or an
 * Object[] of types that must all accept the range.
 */
public final class PhysicalMemoryManager {

    public static final String SHARED = "SHARED";

    /**
     * SHARED is the read/write shared mapping the default filter describes, over the whole 32-bit
     * address space.
     */
    private static PhysicalMemoryTypeFilter shared = new DefaultPhysicalMemoryFilter(0, 0xFFFFFFFFL);

    /**
     * Ranges in use, three longs each {physical base, virtual address, size}; free releases them.
     * The table is made in immortal memory, as it outlives the area of any caller.
     */
    private static long[] inUse;
    private static int inUseCount;

    private PhysicalMemoryManager() {
    }

    /**
     * Takes the lowest free range of the type and returns its virtual address. Each pass asks
     * every filter for a range at or above base and steps past any range in use, until nothing
     * moves base.
     */
    static synchronized long create(Object type, long size)
        throws SecurityException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException
    {
        PhysicalMemoryTypeFilter[] types = resolve(type);
        long base = 0;
        long start;
        do {
            start = base;
            for (int i = 0; i < types.length; i++) {
                long found = types[i].find(base, size);
                // -1, or a filter falling back below base, means nothing fits from base on.
                if (found < base) {
                    throw new UnsupportedPhysicalMemoryException("No free physical memory of size " + size);
                }
                base = found;
            }
            int used = findInUse(base, size);
            if (used != -1) {
                base = inUse[used] + inUse[used + 2];
            }
        } while (base != start);
        return map(types, base, size);
    }

    /**
     * Takes the range at base and returns its virtual address.
     */
    static synchronized long create(Object type, long base, long size)
        throws SecurityException,
               SizeOutOfBoundsException,
               OffsetOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               MemoryInUseException
    {
        PhysicalMemoryTypeFilter[] types = resolve(type);
        for (int i = 0; i < types.length; i++) {
            if (!types[i].contains(base, size) || !types[i].isPresent(base, size)) {
                throw new MemoryTypeConflictException("Memory at " + base + " of size " + size
                                                      + " is not of the requested type");
            }
        }
        if (findInUse(base, size) != -1) {
            throw new MemoryInUseException("Memory at " + base + " of size " + size + " is in use");
        }
        return map(types, base, size);
    }

    /**
     * Releases the range create returned at this virtual address.
     */
    static synchronized void free(long address, long size) {
        for (int i = 0; i < inUseCount; i += 3) {
            if (inUse[i + 1] == address && inUse[i + 2] == size) {
                inUseCount -= 3;
                System.arraycopy(inUse, inUseCount, inUse, i, 3);
                return;
            }
        }
    }

    private static PhysicalMemoryTypeFilter[] resolve(Object type) {
        Object[] names = (type instanceof Object[]) ? (Object[])type : new Object[] {type};
        if (names.length == 0) {
            throw new UnsupportedPhysicalMemoryException("No physical memory type given");
        }
        PhysicalMemoryTypeFilter[] types = new PhysicalMemoryTypeFilter[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = shared;
            if (!SHARED.equals(names[i])) {
                throw new UnsupportedPhysicalMemoryException("Unsupported physical memory type: " + names[i]);
            }
        }
        return types;
    }

    /**
     * The index in inUse of the range that overlaps the given one, or -1.
     */
    private static int findInUse(long base, long size) {
        for (int i = 0; i < inUseCount; i += 3) {
            if (base < inUse[i] + inUse[i + 2] && inUse[i] < base + size) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first filter gives the virtual address; no mapping can be made here, so a range it
     * reports unmapped (-1) is refused. Every filter then configures the range, and it is
     * recorded as in use.
     */
    private static long map(PhysicalMemoryTypeFilter[] types, long base, long size) {
        long vBase = types[0].vFind(base, size);
        if (vBase == -1) {
            throw new UnsupportedPhysicalMemoryException("Memory at " + base + " is not mapped");
        }
        for (int i = 0; i < types.length; i++) {
            types[i].initialize(base, vBase, size);
        }
        if (inUse == null || inUseCount == inUse.length) {
            long[] larger = (long[]) ImmortalMemory.instance().newArray(long.class, inUseCount + 24);
            if (inUse != null)
                System.arraycopy(inUse, 0, larger, 0, inUseCount);
            inUse = larger;
        }
        inUse[inUseCount++] = base;
        inUse[inUseCount++] = vBase;
        inUse[inUseCount++] = size;
        return vBase;
    }
}
