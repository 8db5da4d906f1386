package javax.realtime;

/**
 * An async event handler that is bound to its own thread.
 */
public class BoundAsyncEventHandler extends AsyncEventHandler {

    /**
     * Creates a handler with no scheduling, release, memory or processing
     * group parameters, no memory area, not no-heap, and no logic.
     */
    public BoundAsyncEventHandler()
    {
        // Passes every reference as null and noHeap as false.
        this(null, null, null, null, null, false, null);
    }
    
    /**
     * Same as the corresponding {@link AsyncEventHandler} constructor.
     */
    public BoundAsyncEventHandler(javax.realtime.SchedulingParameters scheduling, 
                           javax.realtime.ReleaseParameters release,
                           javax.realtime.MemoryParameters memory,
                           javax.realtime.MemoryArea area,
                           javax.realtime.ProcessingGroupParameters processingGroup,
                           boolean noHeap,
                           java.lang.Runnable logic)                  
	{
        // This only forwards the arguments. Nothing here binds a thread.
        super(scheduling, release, memory, area, processingGroup, noHeap, logic);
    }    
    
    /**
     * Adds nothing to the superclass finalizer.
     */
    protected void finalize() throws java.lang.Throwable {
        super.finalize();
    }
}
