/*
 * Binds happening numbers to event dispatcher IDs through native code. addEventDispatcher returns
 * a nonzero key, removeEventDispatcher takes that key back, and fireEventDispatchers passes a
 * happening to native code so that its dispatchers fire.
 */
package javax.realtime;

class EventDispatcherSet {

    /**
     * Created during class initialization, so the constructor's native setup has run before any
     * static method reaches its native call; finalize frees that native memory.
     */
    static EventDispatcherSet set = new EventDispatcherSet();
    
    public static int addEventDispatcher(int happening, int eventDispatcherID) {
        // Accepts happening from 0 to 64 inclusive. Anything else is UnknownHappeningException.
        if (happening < 0 || happening > 64)
            throw new UnknownHappeningException("Unsupported happening");
        int result = addEventDispatcher0(happening, eventDispatcherID);
        // A result of 0 means the binding failed; any other value is the key that
        // removeEventDispatcher later needs.
        if (0 == result)
            throw new RuntimeException("unable to allocate native memory for this binding");
        return result;
    }

    public static void removeEventDispatcher(int happening, int key) {
        // Key 0 is rejected up front, because addEventDispatcher never returns it.
        if (0 == key)
            throw new RuntimeException("unable to allocate native memory for this binding");
        int result = removeEventDispatcher0(happening, key);
        if (0 == result)
            throw new RuntimeException("unable to unbind binding");
    }

    public static void fireEventDispatchers(int happening) {
        fireEventDispatchers0(happening);
    }
    
    private EventDispatcherSet() {
        initEventDispatcherSet0();
    }

    protected void finalize() {
        // reclaim the native memory
        destroyEventDispatcherSet0();
    }

    private static native int addEventDispatcher0(int happening, int eventDispatcherID);
    private static native int removeEventDispatcher0(int happening, int key);

    private static native void fireEventDispatchers0(int happening);

    private native void initEventDispatcherSet0();
    private native void destroyEventDispatcherSet0();
}
