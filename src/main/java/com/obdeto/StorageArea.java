package com.obdeto;

import javax.realtime.MemoryArea;
import javax.realtime.SizeEstimator;

/**
 * ObdeTo RTSJ Storage Area implementation.
 *
 */
public class StorageArea extends MemoryArea
{
    /**
     * Counts threads currently inside enter; changed only under lock within enter.
     */
    private int referenceCount;
    private boolean memoryInitialized;
    private Object lock = new Object();

    /**
     * Topmost base constructor, allocates a memory segment of certain
     * size at creation.
     *
     * @param size size of memory area for memory allocation.
     */
    public StorageArea(long size)
    {
        this(size, null);
    }

    /** 
     * Topmost base constructor, allocates a memory segment of certain
     * size at creation.
     *
     * @param estimator size estimator for memory allocation.
     */
    public StorageArea(SizeEstimator estimator)
    {
        this(estimator.getEstimate(), null);
    }

    /** 
     * Topmost base constructor with a communication interface
     *
     * @param size size of memory area for memory allocation.
     * @param runnable the runnable object that is used for communicating.
     */
    public StorageArea(long size, Runnable runnable)
    {
        super(size, runnable);
        referenceCount = 0;
        // Native storage is set up after the MemoryArea constructor; memoryInitialized is set last
        // so finalize skips super.finalize if any step throws.
        initStorage(size);
        this.memoryInitialized = true;
    }

    /**
     * Topmost base constructor wit an communication interface
     *
     * @param estimator size estimator for memory allocation.
     * @param runnable the runnable object that is used for communicating.
     */
    public StorageArea(SizeEstimator estimator, Runnable runnable)
    {
        this(estimator.getEstimate(), runnable);
    }

    /**
     * Returns the portal in the StorageArea.
     *
     * @return the portal in the StorageArea, null if no portal is still set.
     */
    public synchronized Object getPortal()
    {
        // Synchronized with setPortal, so a read never overlaps a write.
        return getPortal0();
    }

    /**
     * Set the portal object in the StorageArea.  There can be only one Portal
     * object per StorageArea.  This portal object must be allocated inside the
     * StorageArea (ie., vm allocation in the area).
     *
     * @param obj the Portal object.
     * @throws IllegalArgumentException if object allocation was not done on the
     * memory area instance.
     */
    public synchronized void setPortal(Object obj)
    {
        // A null portal is ignored and leaves any existing portal in place.
        if(obj == null) return;
        // The portal must be allocated in this very area, otherwise IllegalArgumentException.
        if(MemoryArea.getMemoryArea(obj).equals(this))
            setPortal0(obj);
        else
            throw new IllegalArgumentException("Portal object not allocated in this StorageArea");
    }

    /**
     * Increments the number of RealtimeThread's execution context
     * that runs in this Memory Area Object
     */
    void incrementReferenceCount()
    {
        referenceCount++;
    }

    /**
     * Decrements the number of RealtimeThread's execution context
     * that runs in this Memory Area Object
     */
    void decrementReferenceCount()
    {
        referenceCount--;
    }

    /**
     * Get how many RealtimeThread's execution context
     * that runs in this Memory Area Object.
     * @return referenceCount the number of RTT
     * that is currently running in this memory area.
     */
    public int getReferenceCount()
    {
        return referenceCount;
    }

    /**
     * Execute the method run in logic, in the current allocation context
     * appointed by the Memory Area Object.
     */
    public void enter(Runnable logic)
    {
        synchronized(lock){
            // Increment before push, and pop before decrement, so the count covers the whole time
            // the area is on the thread's stack.
            incrementReferenceCount();
            CNIStub.pushMemoryArea(this);
        }

        // The finally block pops and decrements even when logic throws, keeping pushes and pops
        // paired.
        try {
            logic.run();
        }finally
            {
                synchronized(lock){
                    CNIStub.popMemoryArea();
                    decrementReferenceCount();
                }
            }
    }

    /**
     * Invoke all of the finalization methods required for an memory area.
     * Unlike ScopedMemory, it will return false if current reference count != 0.
     * This method is designed to totally free the memory allocated in this area.
     */
    public synchronized boolean flush()
    {
        // Holds the lock that enter counts under, so no thread enters between the check and the
        // reclaim.
        synchronized(lock){
        // Refuses while any thread is inside enter and returns false without freeing anything.
        if(referenceCount != 0)
            return false;
        else {
            if(referenceCount == 0){
                // Finalizers run before memory is reclaimed, while the objects they use still
                // exist.
                runAllFinalizersForStorage();
                reclaimMemoryAllocatedForStorage();
            }
            return true;
        }
        }
    }

    /**
     * This method is called by the GC when this object is freed.
     * We protect against calls to super.finalize() if our memory was
     * not initialized.  We only want to do this if the object was not
     * prematurely constructed, which is taken care of by checking
     * memoryInitialized.
     */
    protected void finalize() throws Throwable
    {
        // We only do the following if super construction was OK
        if(memoryInitialized)
            super.finalize();
    }


    private native void initStorage(long size);
    private native Object getPortal0();
    private native void setPortal0(Object obj);
    private native boolean runAllFinalizersForStorage();
    private native void reclaimMemoryAllocatedForStorage();
}
