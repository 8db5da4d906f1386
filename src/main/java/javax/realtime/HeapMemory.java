package javax.realtime;

/**
 * Heap memory.
 *
 */
public final class HeapMemory extends MemoryArea {

    /**
     * The single instance comes from native code, and instance() always returns it.
     */
    private static HeapMemory heap = initHeap();

    private HeapMemory()
    {
        // This size goes to MemoryArea, but size() reports the runtime's total memory instead.
        super(4 * 1024 * 1024); // INITHEAPSIZE
    }
    
    private void init2() {}
    
    /**
     * Get the single instance of <code>HeapMemory</code>.
     * @return the single instance of <code>HeapMemory</code>.
     */
    public static HeapMemory instance() 
    { 
        return heap;
    }
    
    /** Report the amount of memory remaining in the system.
     * @return the amount of memory remaining in the system.
     */
    public long memoryRemaining()
    {
        return Runtime.getRuntime().freeMemory();
    }
    
    /** Report the amount of memory consumed in the system.
     * @return the consumed memory in bytes.
     */
    public long memoryConsumed()
    {
        // For example, 64 MB total and 40 MB free gives 24 MB consumed.
        return size() - memoryRemaining();
    }
    
    /** Report the amount of memory allocated on the heap.
     * @return the amount of memory allocated in the heap.
     */
    public long size()
    {
        return Runtime.getRuntime().totalMemory();
    }
    

    /**
     * This method invokes the run() method of the logic object
     * with the heap as allocation context.
     * @param logic java.lang.Runnable object
     * @throws ScopedCycleException if scopes loop.
     */
    public void enter(Runnable logic) throws ScopedCycleException
    {
        // The no-heap check comes before argument checks, so a no-heap thread fails here even with
        // null logic.
        checkNHRTHeapAccess();
        
	if (logic == null)
	    throw new IllegalArgumentException("null Runnable");
		
        // if thread is not a realtime thread, throw exception
        if (!(Thread.currentThread() instanceof RealtimeThread)) {
            throw new IllegalThreadStateException("enter() invoked from a Java Thread");
        }

	// Check if the the logic's memory area is accessible
        
	MemoryArea logicMA = getMemoryArea(logic);
        
        // The logic object must live in immortal memory, the heap, this area, or a reachable area.
        if (!(logicMA == ImmortalMemory.instance() ||
              logicMA == HeapMemory.instance() ||
              logicMA == this ||
              logicMA.reachableMemory())) {
	    
	    throw new InaccessibleAreaException
		("Memory area containing logic is accessible from this scope stack.");   
	}
        
        // Popped in the finally block, so the scope stack is restored even when run() throws.
        pushMemoryArea();
        
        try {
            logic.run();
        } finally {
            popMemoryArea();
        }
    }
    
    /**
     * Execute the logic in the heap memory.
     * @param logic java.lang.Runnable object
     * @throws InaccessibleAreaException when referencing this area's objects.
     */
    public void executeInArea(Runnable logic) throws InaccessibleAreaException
    {
        checkNHRTHeapAccess();
        super.executeInArea(logic);
    }
        
    /**
     * Tests if the current thread can see this memory area.
     * @return true if the current thread can see this memory area.
     */
    boolean       reachableMemory()
    {
        // The heap is always visible.
        return true;
    }
    
    private native static HeapMemory initHeap();
}
