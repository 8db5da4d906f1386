package javax.realtime;

/**
 * Memory area for storing information and objects which remains for a limited
 * duration.
 * The memory area is sized with <code>maximumSize</code>; an
 * <code>initialSize</code> is recorded as well.
 */
public class VTMemory extends ScopedMemory {

  /**
   * The initial amount of memory to store objects in this <code>VTMemory</code>.
   */
  long initialSize;

  /**
   * The maximum amount of memory to store objects
   * in this <code>VTMemory</code>.
   */
  long maximumSize;

  /**
   * Becomes true only once init completes. If a constructor throws earlier, finalize skips the
   * superclass finalizer for an area initScoped may never have set up.
   */
  private boolean memoryInitialized = false;

  /**
   * Creates a memory area.
   * @param size the size of this ScopedMemory
   * This method is equivalent to:<br> 
   * <code>
   * VTMemory(size,size);
   * </code>
   */
  public
   VTMemory(long size) {
    // Initial and maximum are the same, so the whole size is reserved up front.
    this(size, size);
  }


  /**
   * Creates a memory area.
   *
   * @param size the size of this <code>VTMemory</code>
   *
   * @param logic runnable object
   */
  public
  VTMemory(long size, Runnable logic) 
  {
    this(size, size, logic);
  }


  /**
   * Create an instance of this class sized by <code>size</code>.
   * Any <code>SizeEstimator</code> error is thrown to the caller.
   *
   * @param size the size estimator of this <code>VTMemory</code>.
   *
   * This method is equivalent to:<br>
   * <code>
   * VTMemory(size,size); <br>
   * </code>
   */
  public 
  VTMemory(SizeEstimator size)
  {
    this(size, size);
  }

  /**
   * Create an instance of this class sized by <code>initialSize</code>.
   * Any <code>SizeEstimator</code> error is thrown to the caller.
   *
   * @param initialSize the size estimator of this <code>VTMemory</code>.
   *
   * @param logic runnable object
   *
   * This method is equivalent to:<br>
   * <code>
   * VTMemory(initialSize,initialSize,logic); <br>
   * </code>
   */
  public 
  VTMemory(final SizeEstimator initialSize,
	    final Runnable logic) 
  { 
    this(initialSize, initialSize, logic);
  }


  /**
   * Create an instance of this class.
   *
   * @param initialSize the initial size of the
   *        VTMemory
   *
   * @param maximumSize  the maximum size of the
   *        VTMemory
   *
   * This method is equivalent to:<br>
   * <code>
   * VTMemory(initialSize,maximumSize,null); <br>
   * </code>
   */
  public VTMemory(long initialSize,
                    long maximumSize) {
    this(initialSize, maximumSize, null);
  }


  /**
   * Create an instance of this class.
   *
   * @param initialSize the initial size of the
   *        VTMemory
   *
   * @param maximumSize  the maximum size of the
   *        VTMemory
   * @param logic The runnable.run() method executed 
   *        in the <code>enter()</code> method.
   *
   * @throws IllegalArgumentException if initialSize > maximumSize
   */
  public VTMemory(long initialSize,
                    long maximumSize,
                    final Runnable logic) {
    // The superclass is sized with initialSize, while init then resets memorySize to maximumSize.
    super(initialSize, logic);

    init(initialSize, maximumSize, logic);

    memoryInitialized = true;
  }

  /**
   * This method initializes the <code>maximumSize</code> field
   * and the <code>initialSize</code> field of the <code>VTMemory</code>.
   * It is used by all the other constructors.
   */
  private void init(long initialSize, 
                    long maximumSize, 
                    Runnable logic)
  {

    /*
      * If initial size > Max size,
      * then throw runtime exception
      */
    if (initialSize > maximumSize) {
      throw new IllegalArgumentException("Initial memory size is greater than "
                                         + "Maximum memory size");
    }

    this.initialSize = initialSize;
    this.maximumSize = maximumSize;
    // The area is allocated at maximumSize; initialSize is only recorded. VTMemory(1024, 4096)
    // gives memorySize 4096, and getMaximumSize returns 4096.
    memorySize = maximumSize;
    
    /*
     * Allocate the memory for the VTMemory using the maximum size.
     */
    initScoped(this.memorySize);

    memoryInitialized = true;
  }


  /**
   * Create an instance of this class using the estimates of the
   * size estimators.
   * Any <code>SizeEstimator</code> error is thrown to the caller.
   *
   * @param initialSize the initial size estimator of the
   *        VTMemory
   *
   * @param maximumSize  the maximum size estimator of the
   *        VTMemory
   *
   * This method is equivalent to:<br>
   * <code>
   * VTMemory(initialSize,maximumSize,null); <br>
   * </code>
   */
  public VTMemory(final SizeEstimator initialSize,
                    final SizeEstimator maximumSize) {
    this(initialSize, maximumSize, null);
  }

  /**
   * Create an instance of this class using the estimates of the
   * size estimators.
   * Any <code>SizeEstimator</code> error is thrown to the caller.
   *
   * @param initialSize the initial size estimator of the
   *        VTMemory
   *
   * @param maximumSize  the maximum size estimator of the
   *        VTMemory
   * @param logic The runnable.run() method executed 
   *        in the <code>enter()</code> method.
   *
   * @throws IllegalArgumentException if maximumSize is null,
   *         or the initial estimate is greater than the maximum estimate
   */
  public VTMemory(final SizeEstimator initialSize,
                    final SizeEstimator maximumSize,
                    final Runnable logic) {
    super(initialSize, logic);

    // Checked after the superclass constructor, before any estimate is taken. Each estimate is
    // then read once and passed to init as a long.
    if (maximumSize == null) {
      throw new IllegalArgumentException("Null maximum size");
    }

    init(initialSize.getEstimate(), maximumSize.getEstimate(), logic);
  }


  public long getMaximumSize() {
    return maximumSize;
  }

  public String toString() {
    return new String("(VTMemory) " + super.toString());
  }

  protected void finalize() throws Throwable {

    if (memoryInitialized) {
      super.finalize();
    }

  }

}
