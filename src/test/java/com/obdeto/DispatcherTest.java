/*
 * Tests the dispatcher's start rules and two event handlers. Starting is refused from heap
 * context, a second start is refused, and getPID then gives this process's id. The handler test
 * fires events and waits on a monitor the handler should notify, timing the wait to tell a notify
 * from the timeout.
 */
package com.obdeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.realtime.AsyncEvent;
import javax.realtime.ImmortalMemory;
import javax.realtime.RealtimeThread;

import org.junit.jupiter.api.Test;

class DispatcherTest {

    @Test
    void dispatcherStartsOnceFromImmortalAndGivesThisProcessId() throws Exception {
        // The dispatcher's state is static, so this holds only if nothing earlier in the JVM
        // started it.
        assertFalse(Dispatcher.isStarted());
        assertThrows(IllegalDispatcherStateException.class, Dispatcher::getPID);
        // from the heap the no-heap dispatcher thread is refused, and nothing is started
        assertThrows(IllegalArgumentException.class, Dispatcher::startDispatcher);
        assertFalse(Dispatcher.isStarted());
        // Errors thrown in the realtime thread would not reach JUnit, so they are stored here and
        // rethrown after the join.
        Throwable[] failure = new Throwable[1];
        RealtimeThread starter = new RealtimeThread(null, null, null, null, null,
                () -> ImmortalMemory.instance().executeInArea(() -> {
                    try {
                        Dispatcher.startDispatcher();
                        assertThrows(IllegalDispatcherStateException.class, Dispatcher::startDispatcher);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }));
        starter.start();
        starter.join(10000);
        // The join is bounded at ten seconds; a live thread here means it timed out rather than
        // finished.
        assertFalse(starter.isAlive());
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
        assertTrue(Dispatcher.isStarted());
        assertEquals(ProcessHandle.current().pid(), Dispatcher.getPID());
    }

    @Test
    void handlersWakeTheThreadWaitingOnTheirLock() throws Exception {
        Integer lock = Integer.valueOf(70000);
        AsyncEvent unblocking = new AsyncEvent();
        unblocking.addHandler(new unblockEvent(lock));
        // The lock is held before firing, so the handler can only take it to notify once wait has
        // released it.
        synchronized (lock) {
            long start = System.nanoTime();
            unblocking.fire();
            lock.wait(10000);
            // Nine seconds against a ten-second wait: a shorter time means the wait ended on a
            // notify, not the timeout.
            assertTrue(System.nanoTime() - start < 9_000_000_000L, "unblockEvent did not notify");
        }

        AsyncEvent adding = new AsyncEvent();
        AddEventHandler notifier = new AddEventHandler();
        notifier.setEvent(adding);
        adding.addHandler(notifier);
        // This handler is expected to notify on the event object itself, so the test waits on
        // that.
        synchronized (adding) {
            long start = System.nanoTime();
            adding.fire();
            adding.wait(10000);
            assertTrue(System.nanoTime() - start < 9_000_000_000L, "AddEventHandler did not notify");
        }
    }
}
