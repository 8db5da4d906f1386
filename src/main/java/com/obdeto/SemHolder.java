package com.obdeto;

public class SemHolder
{
	private native long newSem0(int count);
	private native boolean tryDown0(long handle);
	private native void down0(long handle);
	private native void up0(long handle);	
	private native int getCount0(long handle);
	private native void destroy0(long handle);
	
	private long semHandle;
	//semHandle is a handle to the native semaphore
	
	public SemHolder(int count) {
		// The native handle is created once; every operation passes it back, and finalize destroys
		// it and zeroes it.
		semHandle = newSem0(count);
	}
	
	//returns false if the operation would block
	public boolean tryDown() {
		return tryDown0(semHandle);
	}
	
	/**
	 * May block until another thread calls up; tryDown is the non-blocking form.
	 */
	public void down() {
		down0(semHandle);
	}
	
	public void up() {
		up0(semHandle);
	}
	
	public int getCount() {
		return getCount0(semHandle);
	}
	
	protected void finalize() {
		destroy0(semHandle);
		semHandle = 0;
	}
	
}
