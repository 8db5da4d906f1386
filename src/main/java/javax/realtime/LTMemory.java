package javax.realtime;

/**
 * The LTMemory class implements the a ScopedMemory class
 * which has a linear time allocation cost.
 */
public class LTMemory extends ScopedMemory
{
    /**
     * initScoped is given maximumSize, so the whole maximum is reserved up front; initialSize is
     * only recorded.
     */
    long initialSize,maximumSize;
    private boolean memoryInitialized = false;
    
    /**
     * Creates an instance of LTMemory of size <code>size</code>.
     *
     * @param size initial backing store size.
     *
     */
    public LTMemory(long size) {
	// Initial and maximum size are equal, giving a fixed-size area.
	this(size, size);
    }
    
    
    /**
     * Creates an instance of LTMemory of size <code>size</code>.
     *
     * @param size initial backing store size.
     * @param entryPoint an instance of <code>Runnable</code> that defines
     * <code>run()</code> method. 
     *
     */
    public LTMemory(long size, Runnable entryPoint){
	this(size, size, entryPoint);
    }
    
    /**
     * Creates an instance of LTMemory with size set by the
     * SizeEstimator object.
     *
     * @param size SizeEstimator specifying the size of the
     * object.
     *
     */
    public LTMemory(SizeEstimator size) {
	this(size, size);
    }

     /**
     * Creates an instance of LTMemory with size set by the
     * SizeEstimator object.
     *
     * @param size SizeEstimator specifying the size of the
     * object.
     * @param entryPoint an instance of <code>Runnable</code> that defines
     * <code>run()</code> method. 
     *
     */
    public LTMemory(SizeEstimator size, Runnable entryPoint) {
	this(size, size, entryPoint);
    }
    
    
    /**
     * Creates an instance of LTMemory of with an intital size allocation
     * of <code>initialSize</code> and growth up to <code>maximumSize</code>
     *
     * @param initialSize intial backing store size.
     * @param maximumSize maximum backing store size.
     *
     * @throws IllegalArgumentException if the initialSize is greater than
     *  the constraint maxSize.
     */
    public LTMemory(long initialSize, long maximumSize) {
	this(initialSize, maximumSize, null) ;
    }
    
    /**
     * Creates an instance of LTMemory of with an intital size allocation
     * of <code>initialSize</code> and growth up to <code>maximumSize</code>
     *
     * @param initialSize intial backing store size.
     * @param maximumSize maximum backing store size.
     * @param entryPoint an instance of <code>Runnable</code>.
     *
     * @throws IllegalArgumentException if the initialSize is greater than
     *  the constraint maxSize.
     */
    public LTMemory(long initialSize, long maximumSize, Runnable entryPoint) {
	// super receives initialSize, but init then replaces memorySize with the maximum before
	// initScoped.
	super(initialSize, entryPoint);
	init(initialSize, maximumSize, entryPoint);
    }

    private void init(long initialSize, long maximumSize, Runnable entryPoint) {
	// Checked after the superclass constructor has already run.
	if(initialSize > maximumSize)
	    throw new IllegalArgumentException("Initial memory size is greater than Maximum memory size");
	this.initialSize = initialSize;	
	this.maximumSize = maximumSize;
	memorySize = maximumSize;
	initScoped(memorySize);
	// Set last, so a failed check or initScoped leaves finalize doing nothing.
	memoryInitialized = true;
    }
    
    /**
     * Creates an instance of LTMemory given different size estimators
     * for the initialSize and maximumSize.
     *
     * @param initialSize SizeEstimator specifying the initial
     * size of the object.
     * @param maximumSize SizeEstimator specifying the maximum
     * size of the object.
     * 
     */
    public LTMemory(SizeEstimator initialSize, SizeEstimator maximumSize)
	{
	    this(initialSize, maximumSize, null) ;
	}
    
    /**
     * Creates an instance of LTMemory given different size estimators
     * for the initialSize and maximumSize.
     *
     * @param initialSize SizeEstimator specifying the initial
     * size of the object.
     * @param maximumSize SizeEstimator specifying the maximum
     * size of the object.
     * @param entryPoint an instance of <code>Runnable</code>.
     * 
     */
    public LTMemory(SizeEstimator initialSize, SizeEstimator maximumSize, Runnable entryPoint){
	super(initialSize, entryPoint);
	// Only the initial estimator goes to super, so the maximum one is checked here.
	if(maximumSize == null)
	    throw new IllegalArgumentException("Null maximum size");
	init(initialSize.getEstimate(), maximumSize.getEstimate(), entryPoint);
    }
    
    /**
     * Returns the maximum size of this object
     *
     * @return the maximum size read as a long
     */
    public long getMaximumSize() {
	return maximumSize;
    }
	
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("(LTMemory) ");
      sb.append(super.toString());
      return sb.toString();
    }
    
    /**
     * Superclass finalization runs only when init completed.
     */
    protected void finalize() throws Throwable {
	if (memoryInitialized) 
	    super.finalize();
    }
}
