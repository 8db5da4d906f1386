/*
 * Wakes one thread waiting on the monitor of the event passed to setEvent, so setEvent must run
 * before the handler first fires.
 */
package com.obdeto;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.MemoryArea;

/***********************************************************
 *
 * AddEventHandler
 *
  **********************************************************/

public class AddEventHandler extends AsyncEventHandler 
{
	AsyncEvent event;
	
	public AddEventHandler() {
		super(null, null, null, MemoryArea.getMemoryArea(new Object()), 
			  null, true);
	}
	
	public void handleAsyncEvent() {
		// notify needs the event's monitor, so a waiter must call event.wait() while holding that
		// same lock.
		synchronized(event) {
			event.notify();
		}
	}
	
	public void setEvent(AsyncEvent e) {
		event=e;
	}
}
