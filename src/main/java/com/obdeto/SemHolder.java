package com.obdeto;

public class SemHolder
{
	private native long newSem0(int count);
	private native boolean tryDown0(long X);
	private native void down0(long X);
	private native void up0(long X);	
	private native int getCount0(long X);
	private native void destroy0(long X);
	
	private long semHandler;
	//semHandler is a handle to the native semaphore
	
	public SemHolder(int count) {
		// The native handle is created once; every operation passes it back, and finalize destroys
		// it and zeroes it.
		semHandler = newSem0(count);
	}
	
	//returns false if the operation would block
	public boolean tryDown() {
		return tryDown0(semHandler);
	}
	
	/**
	 * May block until another thread calls up; tryDown is the non-blocking form.
	 */
	public void down() {
		down0(semHandler);
	}
	
	public void up() {
		up0(semHandler);
	}
	
	public int getCount() {
		return getCount0(semHandler);
	}
	
	protected void finalize() {
		destroy0(semHandler);
		semHandler = 0;
	}
	
}
