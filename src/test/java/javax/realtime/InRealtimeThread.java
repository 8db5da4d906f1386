/*
 * Lets tests run assertion code on a RealtimeThread and have its failures thrown on the calling
 * test thread.
 */
package javax.realtime;

/** Test support: runs logic in a started RealtimeThread, joins it and rethrows what it threw. */
final class InRealtimeThread {
    interface Logic {
        void run() throws Exception;
    }

    static void run(Logic logic) throws Exception {
        Throwable[] failure = new Throwable[1];
        RealtimeThread thread = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                logic.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join(20000);
        // A thread still alive after 20 s is reported as a failure instead of being waited on
        // longer.
        if (thread.isAlive())
            throw new AssertionError("realtime thread did not end");
        if (failure[0] instanceof Exception)
            throw (Exception) failure[0];
        if (failure[0] != null)
            throw (Error) failure[0];
    }
}
