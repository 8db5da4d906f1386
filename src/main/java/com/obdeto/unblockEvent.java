package com.obdeto;

import javax.realtime.AsyncEventHandler;

/***********************************************************
 * 
 * unblockEvent.java
 * 
 * wakes up a thread waiting on the lock when the event
 * is handled
 ***********************************************************/

public class unblockEvent extends AsyncEventHandler {
	Integer lock;
	
	/**
	 * The waiting thread must wait on this same Integer instance; notify wakes only one waiter.
	 */
	public unblockEvent(Integer lock) {
		this.lock = lock;
	}
	
	public void handleAsyncEvent() {
			synchronized (lock) {
				lock.notify();
			}
	}
}
