package javax.realtime;

/**
 * Scoped memory area backed by physical memory for storing
 * information and objects which remain for a limited duration.
 */
public class VTPhysicalMemory extends ScopedMemory {

  private long base = 0;

  private long size = 0;

  // Virtual address of the mapped physical memory,
  // freed when this object is finalized.
  private long virtualAddress = 0;

  /**
   * Set only after mapping and registration, so finalize frees only an area whose construction
   * completed.
   */
  private boolean memoryInitialized = false;

  /**
   * Constructs a VTPhysicalMemory object associated with the device
   * object's
   * first <code>size</code> bytes in physical memory.
   *
   * @param device the device object associated with physical memory.
   *
   * @param size the number of bytes of physical memory associated with the
   *        VTPhysicalMemory.
   */
  public VTPhysicalMemory(Object device,
			    long size)
    throws SecurityException,
	   SizeOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException {

    // The cast selects the Runnable overload. A bare null would match both the SizeEstimator and
    // Runnable three-argument constructors.
    this(device, size, (Runnable) null);

  }

  /**
   * Constructs an VTPhysicalMemory object associated
   * with a finite number of
   * physically consecutive bytes of physical memory.
   *
   * @param device the device object associated with physical memory.
   * @param base the base address of the physical memory.
   * @param size the number of bytes of physical memory
   *        starting at the base to be associated with the <code>VTPhysicalMemory</code>.
   */
  public VTPhysicalMemory(Object device,
			    long base,
			    long size)
    throws SecurityException,
	   SizeOutOfBoundsException,
	   OffsetOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException,
	   MemoryInUseException {

    this(device, base, size, null);
  }


  /**
   * Creates an VTPhysicalMemory object associated
   * with a finite number of contiguous bytes of physical memory.
   *
   * @param device the device object associated with physical memory.
   * @param size the <code>SizeEstimator</code> of bytes of physical memory to be
   *        associated with the VTPhysicalMemory.
   */
  public VTPhysicalMemory(Object device,
			    SizeEstimator size)
    throws SecurityException,
	   SizeOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException {

    this(device, size, null);

  }

  /**
   * Constructs an <code>VTPhysicalMemory</code> object associated with a finite
   * number of physically consecutive bytes of physical memory.
   *
   * @param device the device object associated with physical memory.
   * @param base the base address of the physical memory.
   * @param size the <code>SizeEstimator</code> of bytes of physical memory
   *        to be associated with the <code>VTPhysicalMemory</code>.
   */
  public VTPhysicalMemory(Object device,
			    long base,
			    SizeEstimator size)
    throws SecurityException,
	   SizeOutOfBoundsException,
	   OffsetOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException,
	   MemoryInUseException {

    this(device, base, size, null);

  }


  /**
   * Constructs an VTPhysicalMemory object associated
   * with the device object's contiguous bytes of physical memory,
   * starting at base 0.
   *
   * @param device the device object.
   * @param size the number of bytes of physical memory to be
   *        associated with the VTPhysicalMemory.
   * @param logic runnable object
   */
  public VTPhysicalMemory(Object device,
                            long size,
                            Runnable logic) 
    throws SecurityException,
	   SizeOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException
  {

    super(size, logic);

    // Physical memory is mapped first. The returned virtual address, not base, is what
    // registerMemoryArea and free use; base only records the physical offset, 0 here.
    virtualAddress = PhysicalMemoryManager.create(device, size);

    this.size = size;
    base = 0;

    registerMemoryArea(virtualAddress, this.size);

    memoryInitialized = true;
  }

  /**
   * Constructs an VTPhysicalMemory object associated
   * with a finite number of
   * physically consecutive bytes of physical memory.
   *
   * @param device the device object associated with physical memory.
   * @param base the base address of the physical memory.
   * @param size the number of bytes of physical memory
   *        starting at the base to be associated with the <code>VTPhysicalMemory</code>.
   * @param logic runnable object
   */
  public VTPhysicalMemory(Object device,
			    long base,
                            long size,
                            Runnable logic) 
    throws SecurityException,
	   SizeOutOfBoundsException,
	   OffsetOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException,
	   MemoryInUseException 
  {

    super(size, logic);

    virtualAddress = PhysicalMemoryManager.create(device, base, size);

    this.size = size;
    this.base = base;

    // Registration covers the mapped virtual range of size bytes starting at virtualAddress.
    registerMemoryArea(virtualAddress, this.size);

    memoryInitialized = true;
  }

  /**
   * Creates an VTPhysicalMemory object associated
   * with a finite number of contiguous bytes of physical memory,
   * starting at base 0.
   *
   * @param device the device object associated with physical memory.
   * @param size the <code>SizeEstimator</code> of bytes of physical memory to be
   *        associated with the VTPhysicalMemory.
   * @param logic runnable object
   */
  public VTPhysicalMemory(Object device,
			    SizeEstimator size,
			    Runnable logic)
    throws SecurityException,
	   SizeOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException {

    super(size, logic);

    // getEstimate is called separately for the mapping and for the size field. Both calls must
    // return the same value, since free later releases this.size bytes from virtualAddress.
    virtualAddress = PhysicalMemoryManager.create(device, size.getEstimate());

    this.size = size.getEstimate();
    base = 0;

    registerMemoryArea(virtualAddress, this.size);

    memoryInitialized = true;
  }

  /**
   * Constructs an <code>VTPhysicalMemory</code> object associated with a finite
   * number of physically consecutive bytes of physical memory.
   *
   * @param device the device object associated with physical memory.
   * @param base the base address of the physical memory.
   * @param size the <code>SizeEstimator</code> of bytes of physical memory
   *        to be associated with the <code>VTPhysicalMemory</code>.
   * @param logic runnable object
   */
  public VTPhysicalMemory(Object device,
			    long base,
                            SizeEstimator size,
                            Runnable logic)
    throws SecurityException,
	   SizeOutOfBoundsException,
	   OffsetOutOfBoundsException,
	   UnsupportedPhysicalMemoryException,
	   MemoryTypeConflictException,
	   MemoryInUseException {

    super(size, logic);

    virtualAddress = 
      PhysicalMemoryManager.create(device, base, size.getEstimate());

    this.size = size.getEstimate();
    this.base = base;

    registerMemoryArea(virtualAddress, this.size);

    memoryInitialized = true;
  }



  public String toString() {
    return new String("(VTPhysicalMemory) " + super.toString());
  }

  protected void finalize() throws Throwable {

    if (memoryInitialized) {

      // Objects in the area are finalized before its mapping is released, since they live in that
      // memory.
      runAllFinalizers();
      // The size passed here must equal the size mapped at construction.
      PhysicalMemoryManager.free(virtualAddress, size);

    }

  }

}
