package javax.realtime;

import com.obdeto.DefaultPhysicalMemoryFilter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out ranges of physical memory to the physical memory areas. A type is the name of a
 * registered filter, or an Object[] of names whose filters must all accept the range.
 */
public final class PhysicalMemoryManager {

    public static final String SHARED = "SHARED";

    private static HashMap<Object, PhysicalMemoryTypeFilter> filters =
        new HashMap<Object, PhysicalMemoryTypeFilter>();

    /**
     * Ranges in use, each {physical base, virtual address, size}; free releases them.
     */
    private static ArrayList<long[]> inUse = new ArrayList<long[]>();

    static {
        // SHARED is the read/write shared mapping the default filter describes, over the whole
        // 32-bit address space.
        filters.put(SHARED, new DefaultPhysicalMemoryFilter(0, 0xFFFFFFFFL));
    }

    private PhysicalMemoryManager() {
    }

    /**
     * Registers a filter under a name, which then names a physical memory type.
     *
     * @throws DuplicateFilterException if a filter is already registered under that name.
     * @throws IllegalArgumentException if name or filter is null.
     */
    public static synchronized void registerFilter(Object name, PhysicalMemoryTypeFilter filter)
        throws DuplicateFilterException
    {
        if (name == null || filter == null) {
            throw new IllegalArgumentException("null name or filter");
        }
        if (filters.containsKey(name)) {
            throw new DuplicateFilterException("A filter is already registered as " + name);
        }
        filters.put(name, filter);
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
            long[] used = findInUse(base, size);
            if (used != null) {
                base = used[0] + used[2];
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
        if (findInUse(base, size) != null) {
            throw new MemoryInUseException("Memory at " + base + " of size " + size + " is in use");
        }
        return map(types, base, size);
    }

    /**
     * Releases the range create returned at this virtual address.
     */
    static synchronized void free(long address, long size) {
        for (int i = 0; i < inUse.size(); i++) {
            long[] range = inUse.get(i);
            if (range[1] == address && range[2] == size) {
                inUse.remove(i);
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
            types[i] = filters.get(names[i]);
            if (types[i] == null) {
                throw new UnsupportedPhysicalMemoryException("Unsupported physical memory type: " + names[i]);
            }
        }
        return types;
    }

    /**
     * The range in use that overlaps the given one, or null.
     */
    private static long[] findInUse(long base, long size) {
        for (int i = 0; i < inUse.size(); i++) {
            long[] range = inUse.get(i);
            if (base < range[0] + range[2] && range[0] < base + size) {
                return range;
            }
        }
        return null;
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
        inUse.add(new long[] {base, vBase, size});
        return vBase;
    }
}
