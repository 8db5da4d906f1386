/*
 * An AsyncEvent whose fire is synchronized on the event, so fire calls on one instance run one at
 * a time.
 */
package com.obdeto;

import javax.realtime.AsyncEvent;

/***********************************************************
 * 
 * AsyncOREvent.java
 * 
 ***********************************************************/

public class AsyncOREvent extends AsyncEvent {
	
	protected AsyncOREvent(){
		super();
	}
	
	/**
	 * The CPUReserve argument is ignored, giving the same event as the no-argument form.
	 */
	protected AsyncOREvent(CPUReserve cpu){
		super();
	}
	
	synchronized public void fire(){
		super.fire();
	}
}
