package com.obdeto;

/**
 * Wrapper class to hold 'handles' to native platform resources
 */
public class NativeHandleWrapper
{
	/**
	 * Public and mutable; any holder can read or overwrite the handle.
	 */
	public int nativeHandle;
}
