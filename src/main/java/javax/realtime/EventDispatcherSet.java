package javax.realtime;

class EventDispatcherSet {

    /**
     * The single instance is created at class load. Its constructor sets up native state and
     * finalize() releases it.
     */
    static EventDispatcherSet set = new EventDispatcherSet();
    
    public static int addEventDispatcher(int fd, int eventDispatcherID) {
        // Accepts fd from 0 to 64 inclusive. Anything else is UnknownHappeningException.
        if (fd < 0 || fd > 64)
            throw new UnknownHappeningException("Unsupported happening");
        int result = addEventDispatcher0(fd, eventDispatcherID);
        // The native call returns 0 on failure and a nonzero value on success.
        if (0 == result)
            throw new RuntimeException("unable to allocate native memory for this binding");
        return result;
    }

    public static void removeEventDispatcher(int fd, int eventDispatcherID) {
        if (0 == eventDispatcherID)
            throw new RuntimeException("unable to allocate native memory for this binding");
        // A result of 0 means the native unbind failed.
        int result = removeEventDispatcher0(fd, eventDispatcherID);
        if (0 == result)
            throw new RuntimeException("unable to unbind binding");
    }

    public static void fireEventDispatchers(int fd) {
        fireEventDispatchers0(fd);
    }
    
    private EventDispatcherSet() {
        initEventDispatcherSet0();
    }

    protected void finalize() {
        // reclaim the native memory
        destroyEventDispatcherSet0();
    }

    private static native int addEventDispatcher0(int fd, int eventDispatcherID);
    private static native int removeEventDispatcher0(int fd, int eventDispatcherID);

    private static native void fireEventDispatchers0(int fd);

    private native void initEventDispatcherSet0();
    private native void destroyEventDispatcherSet0();
}
