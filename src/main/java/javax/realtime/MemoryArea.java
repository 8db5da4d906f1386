/*
 * Represents a region the runtime allocates objects in, with the allocation bookkeeping done by
 * native code. Entering an area pushes it on the calling realtime thread's area stack, runs a
 * Runnable and pops it again. executeInArea and both newInstance methods work differently: they
 * bracket their work between executeInAreaBeginWrapper and executeInAreaEndWrapper, which save and
 * restore the thread's top scope reference through the savedParent field. The allocating paths
 * check that a no-heap thread is not touching heap memory. Finalization runs the area's object
 * finalizers once and then frees its native memory.
 */
package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class MemoryArea {

    /**
     * Logic run by the no-argument enter; while it is null, that call fails with
     * IllegalArgumentException.
     */
    Runnable attachedRunnable;

    /**
     * Set by the first finalize call, so the native finalizers and free are not run a second time.
     */
    private boolean objectFinalized = false;

    /**
     * Push and pop happen under this area's lock; enter pairs them in try/finally so every push is
     * matched by one pop.
     */
    void pushMemoryArea() {
        synchronized (this) {
            RealtimeThreadCNI.pushMemoryArea(this);
        }
    }

    void popMemoryArea() {
        synchronized (this) {
            RealtimeThreadCNI.popMemoryArea();
        }
    }

    native boolean runAllFinalizers();

    /**
     * Null is rejected here before the native lookup is reached; any other object gets the area
     * the runtime records for it.
     */
    public static MemoryArea getMemoryArea(Object object) {
        if (object == null) {
            throw new NullPointerException("object passed was null");
        }
        return getMemoryAreaForObject(object);
    }

    /**
     * Sizes must be strictly positive here: 0 and -5 both throw, 1 is accepted.
     */
    protected MemoryArea(long size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid size passed:" + size);
        }
        memorySize = size;
    }

    /**
     * Delegates with no logic, so a later no-argument enter throws IllegalArgumentException.
     */
    protected MemoryArea(SizeEstimator sizeEstimator) {
        this(sizeEstimator, null);
    }

    /**
     * Byte size given at construction; size() returns it unchanged.
     */
    long memorySize;

    /**
     * Unlike the size-only constructor, a size of 0 is accepted here; only negative values throw.
     */
    protected MemoryArea(long size, Runnable logic) {
        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }

        memorySize = size;
        attachedRunnable = logic;
    }

    protected MemoryArea(SizeEstimator estimator, Runnable logic) {
        if (estimator == null) {
            throw new IllegalArgumentException("Null size passed:");
        }

        // The estimate is taken once; the estimator is not kept, so later changes to it do not
        // alter memorySize.
        memorySize = estimator.getEstimate();

        if (memorySize < 0) {
            throw new IllegalArgumentException("Size < 0");
        }

        attachedRunnable = logic;
    }

    public void enter() throws ScopedCycleException {
        enter(attachedRunnable);
    }

    /**
     * The checks of ImmortalMemory.enter; ImmortalPhysicalMemory relies on this body.
     */
    public void enter(Runnable logic) throws ScopedCycleException {
        if (logic == null) {
            throw new IllegalArgumentException("null Runnable");
        }
        // The logic must live in immortal memory, the heap, this area, or an area whose
        // reachableMemory answers true; the base reachableMemory always answers true, so this test
        // only narrows where a subclass overrides it.
        MemoryArea logicArea = getMemoryArea(logic);
        if (!(logicArea == ImmortalMemory.instance() || logicArea == HeapMemory.instance() ||
              logicArea == this || logicArea.reachableMemory())) {
            throw new InaccessibleAreaException("Memory area containing logic is not accessible from this scope stack.");
        }
        // The thread check follows the access check, so a plain Java thread passing inaccessible
        // logic sees InaccessibleAreaException rather than IllegalThreadStateException.
        if (!(Thread.currentThread() instanceof RealtimeThread)) {
            throw new IllegalThreadStateException("enter() invoked from a Java Thread");
        }
        pushMemoryArea();
        try {
            logic.run();
        } finally {
            popMemoryArea();
        }
    }

    /**
     * Maps the concrete kind to a native type code: 1 for heap, 2 for immortal or immortal
     * physical, 3 for scoped. Any other subclass is only reported on standard output and nothing
     * is registered.
     */
    void registerMemoryArea(long address, long size) {
        if (this instanceof HeapMemory) {
            registerMemoryArea0(address, size, 1);
        } else if (this instanceof ImmortalMemory ||
                   this instanceof ImmortalPhysicalMemory) {
            registerMemoryArea0(address, size, 2);
        } else if (this instanceof ScopedMemory) {
            registerMemoryArea0(address, size, 3);
        } else {
            System.out.println("Trying to register an unknown memory area " + this);
        }
    }

    native void registerMemoryArea0(long address, long size, int type);

    private static native MemoryArea getMemoryAreaForObject(Object obj);

    public long memoryConsumed() {
        return getMemoryConsumed0();
    }

    public long memoryRemaining() {
        return getMemoryRemaining0();
    }

    /**
     * Arguments are checked in the order count, null type, void, so a negative count with a null
     * type reports the count; the heap-access check runs only after all three pass.
     */
    public Object newArray(Class type, int number) {
        if (number < 0) {
            throw new IllegalArgumentException("Number less than zero");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (type == Void.TYPE) {
            throw new IllegalArgumentException("type is Void.TYPE");
        }

        checkNHRTHeapAccess ();
        return newArray0(type, number);
    }

    private native Object newArray0(Class type, int number);

    private native long getMemoryConsumed0();

    private native long getMemoryRemaining0();

    /**
     * Unlike newArray, the heap-access check runs before the null check, so a no-heap thread on a
     * heap area gets MemoryAccessError even for a null type.
     */
    public Object newInstance(Class type) throws IllegalAccessException,
                                                 InstantiationException {
        checkNHRTHeapAccess ();
        if (type == null) {
            throw new IllegalArgumentException("null argument passed");
        }

        Object result = null;

        long ref;
        long topScope;

        // Begin and the read of savedParent share one lock hold, because savedParent is a field of
        // this area that another thread's begin on the same area would overwrite in between.
        synchronized (this) {
            ref = executeInAreaBeginWrapper();
            topScope = getSavedParent();
        }

        try {
            // normal instantiation
            result = type.newInstance();
        } finally {
            // The end wrapper runs in finally so the native area switch is undone and the thread's
            // top scope restored even when construction throws.
            executeInAreaEndWrapper(ref, topScope);
        }

        return result;
    }

    public Object newInstance(Constructor constructor, Object[] params) throws
    IllegalAccessException,
    InstantiationException,
    InvocationTargetException {
        checkNHRTHeapAccess ();
        if (constructor == null) {
            throw new IllegalArgumentException("Constructor object passed is null");
        }

        Object result = null;

        long ref;
        long topScope;

        synchronized (this) {
            ref = executeInAreaBeginWrapper();
            topScope = getSavedParent();
        }

        try {
            result = constructor.newInstance(params);
        } finally {
            executeInAreaEndWrapper(ref, topScope);
        }

        return result;
    }

    private native Object newInstance0(Class type);

    private native Object newInstance1(Class type,
                                       Constructor constructor,
                                       Object[] params);

    public long size() {
        return memorySize;
    }

    public void executeInArea(Runnable logic) throws InaccessibleAreaException {
        if (logic == null) {
            throw new IllegalArgumentException("logic parameters is null");
        }

        long ref;
        long topOfStack;
        // Make sure nobody else is doing an executeInAreaBegin() -> executeInAreaEnd()
        synchronized (this) {
            ref = executeInAreaBeginWrapper();
            topOfStack = getSavedParent();
        }

        try {
            logic.run();
        } finally {
            executeInAreaEndWrapper(ref, topOfStack);
        }
    }

    /**
     * Top scope reference saved by the last executeInAreaBeginWrapper on a realtime thread;
     * callers read it back under the same lock hold.
     */
    private long savedParent;

    long getNativeInfoRef() {
        return nativeMemoryAreaInfoPtr;
    }

    long getSavedParent() {
        return savedParent;
    }

    void setSavedParent(long parent) {
        savedParent = parent;
    }

    /**
     * For a realtime thread the current top scope reference is saved before the native begin and
     * set to 0 afterwards; other threads only get the native begin. The returned handle is what
     * executeInAreaEndWrapper must be given.
     */
    long executeInAreaBeginWrapper() {
        long ref;
        Thread thread = Thread.currentThread();
        if (thread instanceof RealtimeThread) {
            RealtimeThread rtThread = (RealtimeThread)thread;
            savedParent = rtThread.getTopScopeRef();
            ref = executeInAreaBegin(this);
            rtThread.setTopScopeRef(0);
        } else {
            ref = executeInAreaBegin(this);
        }
        return ref;
    }

    /**
     * Reverses executeInAreaBeginWrapper: the native end takes the handle from begin, then a
     * realtime thread gets back the top scope reference saved at begin.
     */
    static void executeInAreaEndWrapper(long ref, long topScope) {
        executeInAreaEnd(ref);
        Thread thread = Thread.currentThread();
        if (thread instanceof RealtimeThread) {
            RealtimeThread rtThread = (RealtimeThread)thread;
            rtThread.setTopScopeRef(topScope);
        }
    }

    private native void freeMemory();

    private long nativeMemoryAreaInfoPtr;

    static native long executeInAreaBegin(MemoryArea memoryArea);
    private static native void executeInAreaEnd(long ref);

    /**
     * A repeated finalize only prints a warning to standard error; on the first call the area's
     * object finalizers run before its native memory is freed.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        synchronized (this) {
            // To prevent multiple calls to finalize
            if (objectFinalized) {
                System.err.println("MemoryArea.finalize() trying to finalize a finalized memory area: " + this );
            } else {
                runAllFinalizers();
                freeMemory();
                objectFinalized = true;
            }
        }
    }

    /**
     * Consulted by enter for the area holding the logic; this base version accepts every area.
     */
    boolean reachableMemory() {
        // They can all be accessed by RT threads....
        return true;
    }


    /**
     * Throws only for a heap area used by a NoHeapRealtimeThread; every other area or thread
     * passes.
     */
    void checkNHRTHeapAccess () {
    	if (this instanceof HeapMemory) {
    		Thread current = Thread.currentThread();
    		if (current instanceof NoHeapRealtimeThread) {
    			throw new MemoryAccessError ("NHRTT tried accessing heap");
    		}
    	}
    }
    
    String getStatus () {
        return "non scoped memory";
    }
}
