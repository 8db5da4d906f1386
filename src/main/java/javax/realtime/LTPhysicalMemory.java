package javax.realtime;

/**
 * An instance of LTPhysicalMemory represents a ScopedMemory with the specified
 * physical backing store and implements the linear allocation time policy.
 */
public class LTPhysicalMemory extends ScopedMemory
{
    /**
     * Address returned by PhysicalMemoryManager.create; finalize frees it together with size.
     */
    private long virtualAddress;
    /**
     * Zero when no base address was requested.
     */
    private long base ;
    /**
     * Length that was mapped and registered, and the length finalize frees.
     */
    private long size ;
    /**
     * Set only after mapping and registration succeed. If a constructor throws first, finalize
     * releases nothing.
     */
    private boolean memoryInitialized = false;
        
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param size intial size to be allocated.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type of that size.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     */
    public LTPhysicalMemory(Object type, long size)
        throws SecurityException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException
    {
        // The cast selects the Runnable overload. A bare null would also match the (type, base,
        // SizeEstimator) constructor and not compile.
        this(type, size, (Runnable)null);
    }
    
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param base the base address of the physical memory to be created.
     * @param size intial size to be allocated.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws OffsetOutOfBoundsException if base is less than zero, greater than
     * the last physical memory address matching the type of the filter if there
     * is one at base.getOffset(); or if no such physical memory exists.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     * @throws MemoryInUseException if the memory is not available.
     */
    public LTPhysicalMemory(Object type, long base, long size)
        throws SecurityException,
               SizeOutOfBoundsException,
               OffsetOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               MemoryInUseException
    {
        // Four arguments with a long third leave only the (type, base, size, Runnable) constructor
        // to match.
        this(type, base, size, null);
    }
    
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param initial an instance of SizeEstimator specifying the intial size
     * to be allocated.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type of that size.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     */
    public LTPhysicalMemory(Object type, SizeEstimator initial)
        throws SecurityException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException
    {
        // Passes a null Runnable, so no logic is attached.
        this(type, initial, null);
    }
    
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param base the base address of the physical memory to be created.
     * @param initial an instance of SizeEstimator specifying the intial size
     * to be allocated.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws OffsetOutOfBoundsException if base is less than zero, greater than
     * the last physical memory address matching the type of the filter if there
     * is one at base.getOffset(); or if no such physical memory exists.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     * @throws MemoryInUseException if the memory is not available.
     */
    public LTPhysicalMemory(Object type, long base, SizeEstimator initial)
        throws SecurityException,
               SizeOutOfBoundsException,
               OffsetOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               MemoryInUseException
    {
        // Passes a null Runnable, so no logic is attached.
        this(type, base, initial, null);
    }
    
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param size intial size to be allocated.
     * @param logic an instance of <code>Runnable</code> that defines
     * <code>run()</code> method.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type of that size.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     */
    public LTPhysicalMemory(Object type, long size, Runnable logic)
        throws SecurityException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException
    {
        // Order matters: the mapping is created, recorded, and registered before the flag is set.
        // A failure at any step leaves finalize with nothing to free.
        super(size, logic);
        virtualAddress = PhysicalMemoryManager.create(type, size);
	this.size = size ;
	this.base = 0 ;
        registerMemoryArea(virtualAddress, this.size);
        memoryInitialized = true;
    }
    
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param base the base address of the physical memory to be created.
     * @param size intial size to be allocated.
     * @param logic an instance of <code>Runnable</code> that defines
     * <code>run()</code> method.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws OffsetOutOfBoundsException if base is less than zero, greater than
     * the last physical memory address matching the type of the filter if there
     * is one at base.getOffset(); or if no such physical memory exists.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     * @throws MemoryInUseException if the memory is not available.
     */
    public LTPhysicalMemory(Object type, long base, long size, Runnable logic)
        throws SecurityException,
               SizeOutOfBoundsException,
               OffsetOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               MemoryInUseException
    {
        // Same sequence as the base-less form, but the mapping is requested at the given base.
        super(size, logic);
        virtualAddress = PhysicalMemoryManager.create(type, base, size);
	this.base = base ;
	this.size = size ;
        registerMemoryArea(virtualAddress, this.size);
        memoryInitialized = true;
    }
    
    /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param initial an instance of SizeEstimator specifying the initial
     * size to be allocated.
     * @param logic an instance of <code>Runnable</code> that defines
     * <code>run()</code> method.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type of that size.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     */
    public LTPhysicalMemory(Object type, SizeEstimator initial, Runnable logic)
        throws SecurityException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException
    {
        // The estimate is read once for the mapping and again for the stored size. The estimator
        // must return the same value each time, or finalize frees a different length than was
        // mapped.
        super(initial, logic);
        virtualAddress = PhysicalMemoryManager.create(type, initial.getEstimate());
	this.size = initial.getEstimate() ;
	this.base = 0 ;
        registerMemoryArea(virtualAddress, size);
        memoryInitialized = true;
    }
    
     /**
     * Creates an instance of LTPhysicalMemory.
     *
     * @param type type of physical memory required.
     * @param base the base address of the physical memory to be created.
     * @param initial an instance of SizeEstimator specifying the initial
     * size to be allocated.
     * @param logic an instance of <code>Runnable</code> that defines
     * <code>run()</code> method.
     *
     * @throws SecurityException if the caller does not have
     * access to the requested physical memory.
     * @throws SizeOutOfBoundsException if the size is greater than that allocatable;
     * or if size is less than (1 minus base-address.getOffset()) modulo largest page size.
     * @throws OffsetOutOfBoundsException if base is less than zero, greater than
     * the last physical memory address matching the type of the filter if there
     * is one at base.getOffset(); or if no such physical memory exists.
     * @throws UnsupportedPhysicalMemoryException if the PhysicalMemoryTypeFilter
     * parameter cannot be matched to physical memory of the requested type.
     * @throws MemoryTypeConflictException if the PhysicalMemoryTypeFilter parameter
     * does not match the type of physical memory at the physical memory address.
     * @throws MemoryInUseException if the memory is not available.
     */
    public LTPhysicalMemory(Object type, long base, SizeEstimator initial, Runnable logic)
        throws SecurityException,
               SizeOutOfBoundsException,
               OffsetOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               MemoryInUseException
    {
        // Same steps as the other estimator form, with the mapping placed at the given base.
        super(initial, logic);
        virtualAddress = PhysicalMemoryManager.create(type, base, initial.getEstimate());
	this.base = base ;
	this.size = initial.getEstimate() ;
        registerMemoryArea(virtualAddress, size);
        memoryInitialized = true;
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("(LTPhysicalMemory) ");
      sb.append(super.toString());
      return new String(sb.toString());
    }
    
 
    /**
     * Finalizers of objects in this area run before the mapping they live in is released.
     */
    protected void finalize() throws Throwable {
      if(memoryInitialized)
      {
	  runAllFinalizers();
	  PhysicalMemoryManager.free(virtualAddress, size) ;
      }
    }
}
