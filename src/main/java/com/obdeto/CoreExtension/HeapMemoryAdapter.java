/*
 * Hands the HeapMemory singleton to a native boot routine, then obtains the ImmortalMemory
 * instance and returns the native status code.
 */
package com.obdeto.CoreExtension;

import javax.realtime.HeapMemory;
import javax.realtime.ImmortalMemory;

public class HeapMemoryAdapter {
    static private native int bootNative(HeapMemory hm);

    static public int boot() {
        int rc =  bootNative(HeapMemory.instance());
	// need to call bootNative() before ImmortalMemory.instance()
	ImmortalMemory.instance();
	return rc;
    }
}
