/*
 * Wraps a native interface string, which is returned as the name; getUsedCapacity always returns
 * zero.
 */
package com.obdeto;

public class NetInterface {

	String nativeString;
	
	NetInterface(String nativeString) {
		this.nativeString = nativeString;
	}
	
	public String getName() {
		return nativeString;
	}
	
	String getNativeString() {
		return nativeString;
	}
	
	public float getUsedCapacity() {
		return 0;
	}
	
}
