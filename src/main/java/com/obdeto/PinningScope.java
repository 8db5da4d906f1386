package com.obdeto;

import javax.realtime.ScopedMemory;
import javax.realtime.SizeEstimator;

/**
 * No-heap RTSJ PinningMemory implementation
 *
 *
 */
public class PinningScope extends ScopedMemory
{
	private long pinnedStack;
	private boolean memoryInitialized;

	/**
	 * Topmost base constructor, allocates a memory segment of certain
	 * size at creation.
	 *
	 * @param size size of memory area for memory allocation.
	 */
	public PinningScope(long size)
	{
		this(size, null);
	}

	/** 
	 * Topmost base constructor, allocates a memory segment of certain
	 * size at creation.
	 *
	 * @param estimator size estimator for memory allocation.
	 */
	public PinningScope(SizeEstimator estimator)
	{
		// Uses the estimator's size with no runnable; a null estimator throws
		// NullPointerException.
		this(estimator.getEstimate());
	}

	/** 
	 * Topmost base constructor with a communication interface
	 *
	 * @param size size of memory area for memory allocation.
	 * @param runnable the runnable object that is used for communicating.
	 */
	public PinningScope(long size, Runnable runnable)
	{
		super(size, runnable);
		pinnedStack = 0;
		// Native setup runs after the ScopedMemory constructor; if either throws,
		// memoryInitialized stays false and finalize skips super.finalize.
		initPinning(size);
		memoryInitialized=true;
	}

	/**
	 * Topmost base constructor wit an communication interface
	 *
	 * @param estimator size estimator for memory allocation.
	 * @param runnable the runnable object that is used for communicating.
	 */
	public PinningScope(SizeEstimator estimator, Runnable runnable)
	{
		this(estimator.getEstimate(), runnable);
	}

	/**
	 * @return a human-readable description of this object.
	 */      
	public String toString()
	{
		return new String("(PinningScope) " + super.toString());
	} 

	/**
	 * Call native pinning scope initialization.
	 *
	 * @param size the memory size to be allocated
	 */
	private native void initPinning(long size);

	/*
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
}
