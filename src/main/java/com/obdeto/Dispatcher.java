/*
 * Starts, at most once, a daemon no-heap realtime thread that calls the native runDispatcher in an
 * endless loop, printing any Throwable and calling it again. The thread runs under
 * HighPriorityScheduler. getPID blocks callers until setPID publishes a non-negative id under
 * dispPIDlock. A second start, or getPID before any start, throws IllegalDispatcherStateException.
 */
package com.obdeto;

import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryArea;
import javax.realtime.MemoryParameters;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.ReleaseParameters;
import javax.realtime.SchedulingParameters;

public final class Dispatcher
{
	private static boolean started=false;
	private static Object startLock = new Object();
	private static int dispPID=-1; // set later through setPID; not valid until then
	private static Object dispPIDlock = new Object();
	private static NoHeapRealtimeThread DispThread=null;

	protected Dispatcher() {}

	static {
		 // Loads the AsyncEvent class when Dispatcher is initialized; a failure is only printed.
		 try { java.lang.Class.forName("javax.realtime.AsyncEvent"); }
		 catch (Exception e) { e.printStackTrace(); }
	}

	public static synchronized void startDispatcher() throws IllegalDispatcherStateException {
		// Default start uses the top PriorityScheduler priority, immortal memory and no release,
		// memory or group parameters; the priority is replaced once the thread is built.
		startDispatcher(new PriorityParameters(
			PriorityScheduler.instance().getMaxPriority()),
			null,
			null,
			ImmortalMemory.instance(),
			null);
	}


	public static synchronized void startDispatcher(SchedulingParameters pS,
							ReleaseParameters pR,
							MemoryParameters pM,
							MemoryArea mA,
							ProcessingGroupParameters pD) throws IllegalDispatcherStateException {
		synchronized (startLock) {
			// started is set only after the thread starts, so a start that throws leaves the
			// dispatcher startable again.
			if (started) throw new IllegalDispatcherStateException();
			DispThread=new NoHeapRealtimeThread(pS,pR,pM,mA,pD,null) {
				public void run() {
					while (true)
						try { Dispatcher.runDispatcher(); }
						catch (Throwable t) {
							System.err.print("OOPS! THE DISPATCHER HAS BEEN EXCEPTED.\n"
 								         + "A JTime 'oops' has occurred. This indicates that\n"
									 + "an internal unrecoverable error has occurred.\n"
									 + "The dispatcher will be automatically restarted.\n"
									 + "Please forward the code which caused this error to:\n"
									 + "support@rtvendor.example\n");
							t.printStackTrace();
						}
				} // run()
			}; // anon inner-class extending NHRT
			DispThread.setScheduler(HighPriorityScheduler.instance());
			// Overrides pS: MAX_PRIORITY minus 11 equals MIN_PRIORITY + 1, the second-lowest
			// priority of this scheduler.
			DispThread.setSchedulingParameters(new PriorityParameters(HighPriorityScheduler.instance().getMaxPriority()-11));
			DispThread.setDaemon(true);
			DispThread.start();
			started = true;
		} // synchronized (startLock)
	}

	private static native void runDispatcher();

	public static boolean isStarted() { return started; }

	public static int getPID() throws IllegalDispatcherStateException {
		if (!started) throw new IllegalDispatcherStateException();
		synchronized (dispPIDlock) { 
			// Waits for setPID to publish a non-negative PID; an interrupt is printed and the
			// wait goes on.
			while (dispPID<0) try {dispPIDlock.wait();} catch (InterruptedException e) {e.printStackTrace();} 
		}
		return dispPID;
	}

	private static void setPID(int pid) {
		synchronized (dispPIDlock) { dispPID=pid; dispPIDlock.notifyAll(); }
	}


}
