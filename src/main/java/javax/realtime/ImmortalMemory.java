package javax.realtime;

/**
 * ImmortalMemory.instance() is a memory area that is not collected by the
 * garbage collector.
 */
public final class ImmortalMemory extends MemoryArea
{
    /**
     * Backing store size used both for the native initialisation and the constructor.
     */
    private static final int MEM_SIZE = 4 * 1024 * 1024; // 4MB
        
    private static ImmortalMemory immortal = null;
        
    /**
     * Returns the singleton of this class.
     *
     * @return the instance of this class
     */
    public static synchronized ImmortalMemory instance() {
	// Created lazily on first call; the synchronized method lets only one caller run initImmortal.
	if(immortal == null) {
            immortal = initImmortal(MEM_SIZE);
        }
	return immortal ;
    }
    
    /**
     * This method initializes the immortal memory singleton.
     *
     * @return the singleton
     */
    private static native ImmortalMemory initImmortal(long size);
        
    /**
     * Specifying the memory area represented by current area as backing store
     * for allocations, executes the <Code>run()</code> method defined for
     * logic.
     */
    public void  enter(Runnable logic)
        throws ScopedCycleException
    {
        if (logic == null) {
            throw new IllegalArgumentException("null Runnable");
        }

	MemoryArea logicArea = MemoryArea.getMemoryArea(logic) ;
	// The Runnable must live in immortal memory, the heap, this area, or an area that reports
	// itself reachable.
	if ((logicArea == instance()) ||
	    (logicArea == HeapMemory.instance()) ||
	    (logicArea == this) ||
	    (logicArea.reachableMemory())) {
	    // Only RealtimeThreads may enter; other threads are refused before anything is pushed.
	    Thread ct = Thread.currentThread();
	    if(ct instanceof RealtimeThread) {
                pushMemoryArea();
                // The finally block pops the area even when run throws, so the scope stack stays
                // balanced.
                try {
                    logic.run();
                } finally {
                    // Pop the memory area when done
                    popMemoryArea();
                }
            } else {
                throw new IllegalThreadStateException("enter() invoked from a Java Thread");
	    }
	} else {
	    throw new InaccessibleAreaException("Memory area containing " +
						"logic is accessible " +
						"from this scope stack.");
	}
    }
               
    /**
     * Private; the single instance is reached through instance().
     */
    private ImmortalMemory()
    {
        super(MEM_SIZE);
    }
        
    private void init2()
    {
    }

    /**
     * Immortal memory is reachable from every scope.
     */
    boolean reachableMemory() 
    {
	return true;
    }

    /**
     * Prints a notice and finalizes the immortal memory area.
     */
    protected void finalize() throws Throwable {
	System.out.println("Inside immortal memory's finalize");
	super.finalize();
    }
}
