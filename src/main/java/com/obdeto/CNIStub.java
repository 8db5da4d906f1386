/*
 * Static native hooks that push and pop the current allocation area; StorageArea.enter pairs
 * pushMemoryArea with popMemoryArea inside a finally block.
 */
package com.obdeto;

import javax.realtime.MemoryArea;

/*****************************************************************************
 * 
 * Static class to hold glue to CNI native methods.
 * 
 ****************************************************************************/
 
class CNIStub
{
	static native void pushMemoryArea(MemoryArea ma);
	static native void popMemoryArea();
	static native void pushScopedMemoryArea(MemoryArea ma, int referenceCount);
	static native void popScopedMemoryArea(int referenceCount);
}
