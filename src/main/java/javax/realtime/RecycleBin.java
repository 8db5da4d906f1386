package javax.realtime;

/**
 * A pool of objects handed back for reuse. newInstance takes a pooled object of the asked class, or
 * makes a new one in the bin's memory area, so objects live as long as the bin.
 */
class RecycleBin {

    /**
     * Where new objects and the pool array are made.
     */
    MemoryArea area;

    private Object[] pool;
    private int count;

    /**
     * Objects are made in the area this bin lives in.
     */
    RecycleBin() {
        area = MemoryArea.getMemoryArea(this);
    }

    RecycleBin(MemoryArea area) {
        this.area = area;
    }

    /**
     * Returns a recycled object of exactly this class, or a new one made by the area.
     */
    synchronized Object newInstance(Class c) throws IllegalAccessException, InstantiationException {
        for (int i = count - 1; i >= 0; i--) {
            if (pool[i].getClass() == c) {
                Object o = pool[i];
                pool[i] = pool[--count];
                pool[count] = null;
                return o;
            }
        }
        return area.newInstance(c);
    }

    synchronized void recycleObject(Object o) {
        if (pool == null || count == pool.length) {
            Object[] larger = (Object[]) area.newArray(Object.class, pool == null ? 8 : pool.length * 2);
            if (pool != null)
                System.arraycopy(pool, 0, larger, 0, count);
            pool = larger;
        }
        pool[count++] = o;
    }
}
