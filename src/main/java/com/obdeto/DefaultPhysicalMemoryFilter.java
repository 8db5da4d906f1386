package com.obdeto;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.PhysicalMemoryTypeFilter;
import javax.realtime.SizeOutOfBoundsException;

/**
 * Accepts any range inside the 32-bit address space and maps it read/write shared; the filter's
 * own base and size only steer find.
 */
public class DefaultPhysicalMemoryFilter implements PhysicalMemoryTypeFilter
{
    private long base;
    private long size;
    
    // CONSTANT VARIABLES FROM MMAN.H
    final static int PROT_READ = 0x1;
    final static int PROT_WRITE = 0x2;
    final static int PROT_EXEC = 0x4;
    final static int PROT_NONE = 0x0;
    final static int MAP_SHARED = 0x01;
    final static int MAP_PRIVATE = 0x02;
    final static int MAP_FIXED = 0x10;
    
    /**
     * Every range must end at or below this address, so base 0xFFFFF000 with size 0x1000 ends at
     * 0x100000000 and is rejected.
     */
    final static long MAX_ADDRESS = 0xFFFFFFFFL;
        
    /**
     * Create the PhysicalMemoryTypeFilter with the specified base and
     * size.
     *
     * base is the start of the specified range.
     *
     * size is the length of the specified range.
     *
     */
    public DefaultPhysicalMemoryFilter(long base, long size)
    
    
    {
        checkBaseAndSize(base, size);
        this.base = base;
        this.size = size;
	}
    
    
    // Check to see if base and size are valid
    private void checkBaseAndSize(long base, long size)
    {
        // Checks run in this order, so a negative base gives OffsetOutOfBoundsException even when
        // size is also negative.
        if (base < 0)
            throw new OffsetOutOfBoundsException("base < 0");
        
        if (size < 0)
            throw new IllegalArgumentException("size < 0");
        
        // Short-circuit order matters: the sum is computed only when both values are at most
        // 0xFFFFFFFF, so it cannot overflow a long.
        if (base > MAX_ADDRESS 
            || size > MAX_ADDRESS
            || base+size > MAX_ADDRESS)
            throw new SizeOutOfBoundsException("End of extent "
                                               + "passes memory bound");
    }
    
    
    /**
     * Find a an extent that matches the filter's attributes.
     *
     * Arguments:
     * limit is the start address requested for the extent
     * size is the minimum size of the extent expected
     * Return -1 if the filter's range is smaller than size,
     *  return limit if the requested extent lies inside the filter's
     *  range, otherwise the filter's base.
     *
     */
    public long find(long limit, long size)
    {
        checkBaseAndSize(limit, size);
        // Example: with base 0x1000 and size 0x2000 the filter ends at 0x3000; find(0x1800, 0x800)
        // ends at 0x2000 and returns 0x1800, while find(0x2800, 0x1000) runs past the end and
        // returns 0x1000.
        long newExtent = limit + size;
        long checkExtent = base + this.size;
        
        checkBaseAndSize(limit, size);
        
        // Returns -1 whenever the filter is smaller than the request, whatever limit is.
        if (this.size < size) {
            return -1;
        } else if ((limit >= base) && (newExtent <= checkExtent)) {
            return limit;
        }
        
        
        
        // A request starting below base or running past the filter's end falls back to base.
        return base;
        
    }
    
    
    
    /**
     * Return the virtual address associated with a physical address.
     * Arguments:
     * physaddr is an address in physical memory
     * size is the size of the range starting at physaddr
     *
     */
    public long vFind(long physaddr, long size)
    {
        checkBaseAndSize(physaddr, size);
        // Physical and virtual addresses are treated as identical.
        return physaddr;
    }
    
    
    /**
     * Only validates the physical range defined by base and size;
     * nothing else needs to be initialized.
     */	
    public void initialize(long base, long vBase, long size) 
    {
        checkBaseAndSize(base, size);
    }
    
    
    
    /**
     * A boolean indicating whether this memory filter is willing to
     * become not available if it is not being used.
     * This filter is never removable.
     */	
    public boolean isRemovable()
    { 
        return false;
    }
    
    
    /**
     * Determines the inclusion of a range within the set of wrapped 
     * filters.  Always returns true for a valid range.
     * Arguments:
     * start is the starting point of the range
     * size is the size of the range
     *
     */
    public boolean contains(long start, long size)
    {
        checkBaseAndSize(start, size);
        return true;
    }
    
    /**
     * Removal handlers are not supported; only the range defined by
     * start and size is validated.
     * 
     * @param start specified the start pointer of the physical memory area
     * @param size specified the size of the physical memory area
     * @param handler the handler (ignored).
     */
    public void onRemoval(long start, long size, AsyncEventHandler handler)
    {
        checkBaseAndSize(start, size);
    }
    
    /**
     * Insertion handlers are not supported; only the range defined by
     * start and size is validated.
     * @param start specified the start pointer of the physical memory area
     * @param size specified the size of the physical memory area
     * @param handler the handler (ignored).
     */
    public void onInsertion(long start, long size, AsyncEventHandler handler)
    {
        checkBaseAndSize(start, size);
    }
    
    /**
     * Insertion events are not supported; only the range defined by
     * base and length is validated.
     *
     * @param base 
     *            the starting address of the physical range
     * @param length
     *            the size of the range
     */
    public void onInsertion(long base, long length, AsyncEvent handler)
    {
        checkBaseAndSize(base, length);
    }

    /**
     * Removal events are not supported; only the range defined by
     * base and length is validated.
     *
     * @param base 
     *            the starting address of the physical range
     * @param length
     *            the size of the range
     */
    public void onRemoval(long base, long length, AsyncEvent handler)
    {
        checkBaseAndSize(base, length);
    }

    /**
     * Unregister the event for insertion of a physical memory area.
     * Always returns false, as no events are registered.
     *
     * @param start specified the start pointer of the physical memory area
     * @param size specified the size of the physical memory area
     * @param handler the handler to be unregistered
     */
    public boolean unregisterInsertionEvent(long start, long size,
                                            AsyncEvent handler) 
    {
        checkBaseAndSize(start, size);
        return false;
    }
    
    /**
     * Unregister the event for removal of a physical memory area.
     * Always returns false, as no events are registered.
     *
     * @param start specified the start pointer of the physical memory area
     * @param size specified the size of the physical memory area
     * @param handler the handler to be unregistered
     */
    public boolean unregisterRemovalEvent(long start, long size,
                                          AsyncEvent handler)
    {
        checkBaseAndSize(start, size);
        return false;
    }

    
	/**
     * Returns whether the memory range defined by start and size is present
     * in the system at this moment.
	 * @param start the starting address of the memory area.
	 * @param size the size of the memory area.
	 * @return always true for a valid range.
	 */
	public boolean isPresent(long start, long size)
    {
        checkBaseAndSize(start, size);
        return true;	
	}
    
    
    /**
     * Get the returned MapVM attribute required by the filter
     */
    public int getVMAttributes()
    {
        // Read and write access, expressed as mmap protection bits.
        return PROT_READ | PROT_WRITE;
    }
    
    /**
     * Get the returned MapVM flags required by the filter
     */
    public int getVMFlags() 
    {
        // Shared mapping, so writes are visible through every mapping of the same memory.
        return MAP_SHARED;
    }
    
}
