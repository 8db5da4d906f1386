/*
 * Exercises asynchronous events from a JUnit thread: handlers attached to an AsyncEvent run on
 * RealtimeThread servers, timers release handlers at set times, and POSIX signals fire bound
 * events. Results cross threads through blocking queues, latches and semaphores. next bounds each
 * wait to five seconds, so a handler that never runs fails the test instead of hanging it. Server
 * and dispatcher threads are identified by comparing Thread objects and by the "EventDispatcher"
 * name prefix.
 */
package javax.realtime;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;

class EventsTest {

    /**
     * Nanoseconds per millisecond, used to compare System.nanoTime differences with millisecond
     * intervals.
     */
    private static final long MS = 1_000_000L;

    /** The next thread a handler recorded, failing after a generous timeout. */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, and the assertion turns that into a failure.
        T value = queue.poll(5, SECONDS);
        assertNotNull(value, "handler did not run");
        return value;
    }

    /** A thread that serves a handler: realtime, not the caller, not an event dispatcher. */
    private static void assertServerThread(Thread t) {
        assertTrue(t instanceof RealtimeThread, t.toString());
        assertNotSame(Thread.currentThread(), t);
        // Dispatcher threads are told apart only by this name prefix, as dispatcherOfADroppedEvent
        // also does.
        assertFalse(t.getName().startsWith("EventDispatcher"), t.getName());
    }

    @Test
    void fireReleasesEachHandlerOnItsOwnThread() throws Exception {
        AsyncEvent event = new AsyncEvent();
        BlockingQueue<Thread> overridden = new LinkedBlockingQueue<>();
        BlockingQueue<Thread> logic = new LinkedBlockingQueue<>();
        AsyncEventHandler subclass = new AsyncEventHandler() {
            public void handleAsyncEvent() {
                overridden.add(Thread.currentThread());
            }
        };
        AsyncEventHandler onRunnable = new AsyncEventHandler(() -> logic.add(Thread.currentThread()));
        event.addHandler(subclass);
        event.addHandler(onRunnable);
        assertTrue(event.handledBy(subclass) && event.handledBy(onRunnable));

        // Two fires give each handler two releases, so the test can check that the same thread
        // served a handler both times.
        event.fire();
        event.fire();
        Thread s = next(overridden), r = next(logic);
        assertSame(s, next(overridden));
        assertSame(r, next(logic));
        assertServerThread(s);
        assertServerThread(r);
        // Distinct servers for the two handlers show that a server belongs to a handler, not to
        // the event.
        assertNotSame(s, r);

        event.removeHandler(onRunnable);
        assertFalse(event.handledBy(onRunnable));
        event.fire();
        assertSame(s, next(overridden));
        // 200 ms without a release is taken as proof that the removed handler is no longer
        // released.
        assertNull(logic.poll(200, MILLISECONDS));

        // setHandler replaces the set; the new handler clears the fires queued while it ran
        CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
        BlockingQueue<Integer> cleared = new LinkedBlockingQueue<>();
        AsyncEventHandler clearing = new AsyncEventHandler() {
            public void handleAsyncEvent() {
                entered.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    return;
                }
                cleared.add(getAndClearPendingFireCount());
            }
        };
        // The clearing handler blocks on gate after entering, so the next two fires arrive while
        // it runs and stay pending; it then clears them and reports 2.
        event.setHandler(clearing);
        assertTrue(event.handledBy(clearing));
        assertFalse(event.handledBy(subclass));
        event.fire();
        assertTrue(entered.await(5, SECONDS));
        event.fire();
        event.fire();
        gate.countDown();
        assertEquals(2, (int) next(cleared));
        event.fire();
        // Once gate is open, the following fire runs the handler with nothing pending, so it
        // reports 0.
        assertEquals(0, (int) next(cleared), "a cleared fire ran the handler again");
        // setHandler replaced the whole set, so the earlier subclass handler must see no release.
        assertNull(overridden.poll(200, MILLISECONDS));
    }

    @Test
    void fireThrowsWhatAReleaseRefused() throws Exception {
        // Aperiodic release with an arrival queue of one that throws on overflow.
        AperiodicParameters release = new AperiodicParameters(null, null, null, null);
        release.setArrivalTimeQueueOverflowBehavior(AperiodicParameters.arrivalTimeQueueOverflowExcept);
        release.setInitialArrivalTimeQueueLength(1);
        CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
        Semaphore done = new Semaphore(0);
        AsyncEventHandler slow = new AsyncEventHandler(null, release, null, null, null, () -> {
            entered.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            done.release();
        });
        AsyncEvent event = new AsyncEvent();
        event.addHandler(slow);
        event.fire();
        assertTrue(entered.await(5, SECONDS));
        // The first fire is being handled and is held at gate, so this fire waits in the single
        // queue slot.
        event.fire(); // fills the queue of one
        // A third arrival finds the queue full, and fire throws the overflow to its caller.
        assertThrows(ArrivalTimeQueueOverflowException.class, event::fire);
        gate.countDown();
        // Two runs finish: the one held at gate and the queued one, so the refused fire never
        // runs.
        assertTrue(done.tryAcquire(2, 5, SECONDS));
        event.fire(); // room again: the earlier exception is not thrown twice
        assertTrue(done.tryAcquire(5, SECONDS));
    }

    @Test
    void serverEndsWhenTheLastEventLetsGoAndComesBackWithTheNext() throws Exception {
        BlockingQueue<Thread> ran = new LinkedBlockingQueue<>();
        AsyncEventHandler h = new AsyncEventHandler(() -> ran.add(Thread.currentThread()));
        AsyncEvent one = new AsyncEvent(), two = new AsyncEvent();
        one.addHandler(h);
        two.addHandler(h);
        one.fire();
        Thread server = next(ran);
        // h is attached to both events, so its server must outlive removal from one of them.
        one.removeHandler(h);
        server.join(300);
        assertTrue(server.isAlive(), "server ended while an event still holds the handler");
        // setHandler(null) empties the handler set of two, which releases the last hold on h.
        two.setHandler(null);
        server.join(5000);
        assertFalse(server.isAlive(), "server still runs after the last event let go");

        one.addHandler(h);
        one.fire();
        Thread again = next(ran);
        // The next fire starts a new server thread instead of reusing the ended one.
        assertNotSame(server, again);
        one.removeHandler(h);
        again.join(5000);
        assertFalse(again.isAlive());
    }

    @Test
    void savedSporadicReleasesKeepTheMinimumInterarrival() throws Exception {
        BlockingQueue<Long> released = new LinkedBlockingQueue<>();
        // Three back-to-back fires against a 200 ms minimum interarrival: the releases may be
        // saved, but they must be spread at least that far apart.
        AsyncEventHandler h = new AsyncEventHandler(null, new SporadicParameters(new RelativeTime(200, 0)),
                null, null, null, true, () -> released.add(System.nanoTime()));
        AsyncEvent event = new AsyncEvent();
        event.addHandler(h);
        for (int i = 0; i < 3; i++)
            event.fire();
        long previous = next(released);
        for (int i = 1; i < 3; i++) {
            long at = next(released);
            // (currentTimeMillis spacing: 190 ms leaves room for its rounding)
            assertTrue(at - previous >= 190 * MS, "release " + i + " after " + (at - previous) / MS + " ms");
            previous = at;
        }
        event.removeHandler(h);
    }

    /** The dispatcher thread of an event that is dropped on return. */
    private static Thread dispatcherOfADroppedEvent() {
        // Snapshot of the live threads before the event exists, so its dispatcher is the only new
        // thread with the EventDispatcher prefix.
        List<Thread> made = new ArrayList<>(Thread.getAllStackTraces().keySet());
        // No variable keeps the event or its handler, so nothing in this method holds them once it
        // returns.
        new AsyncEvent().addHandler(new AsyncEventHandler(true, () -> { }));
        List<Thread> now = new ArrayList<>(Thread.getAllStackTraces().keySet());
        now.removeIf(t -> made.contains(t) || !t.getName().startsWith("EventDispatcher"));
        // Exactly one new dispatcher must appear; other threads started meanwhile are filtered out
        // by name.
        assertEquals(1, now.size(), now.toString());
        return now.get(0);
    }

    @Test
    void anEventNobodyHoldsEndsItsDispatcher() throws Exception {
        Thread dispatcher = dispatcherOfADroppedEvent();
        // Up to 100 rounds of gc plus a 50 ms join, about 5 s in all, for the event to be
        // collected and its dispatcher to end.
        for (int i = 0; i < 100 && dispatcher.isAlive(); i++) {
            System.gc();
            dispatcher.join(50);
        }
        assertFalse(dispatcher.isAlive(), "the dispatcher of a collected event runs on");
    }

    @Test
    void boundHandlersRunOnTheirOwnThreads() throws Exception {
        AsyncEvent event = new AsyncEvent();
        BlockingQueue<Thread> first = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
        // Each bound handler must be served by one thread of its own across both fires, distinct
        // from the other handler's thread.
        event.addHandler(new BoundAsyncEventHandler(null, null, null, null, null, false,
                () -> first.add(Thread.currentThread())));
        event.addHandler(new BoundAsyncEventHandler(null, null, null, null, null, false,
                () -> second.add(Thread.currentThread())));
        event.fire();
        event.fire();
        Thread one = next(first), two = next(second);
        assertSame(one, next(first));
        assertSame(two, next(second));
        assertServerThread(one);
        assertServerThread(two);
        assertNotSame(one, two);
    }

    @Test
    void oneShotTimerFiresOnceAtItsTime() throws Exception {
        BlockingQueue<Long> fired = new LinkedBlockingQueue<>();
        OneShotTimer timer = new OneShotTimer(new RelativeTime(100, 0),
                new AsyncEventHandler(() -> fired.add(System.nanoTime())));
        try {
            // Before start there is no fire time, so getFireTime throws.
            assertThrows(IllegalStateException.class, timer::getFireTime);
            AbsoluteTime before = Clock.getRealtimeClock().getTime();
            long start = System.nanoTime();
            timer.start();
            AbsoluteTime fireTime = timer.getFireTime();
            // The fire time is set at start from the realtime clock, so it lies at least 100 ms
            // past the reading taken just before.
            assertTrue(fireTime.compareTo(before.add(100, 0)) >= 0, before + " -> " + fireTime);
            assertTrue(timer.isRunning());
            // A running timer cannot be started again.
            assertThrows(IllegalStateException.class, timer::start);
            assertTrue(next(fired) - start >= 100 * MS, "fired early");
            assertNull(fired.poll(250, MILLISECONDS), "fired twice");
            assertFalse(timer.isRunning());

            // stopped before expiry: never fires
            timer.start();
            // stop returns true only when it stops a running timer; the second call finds the
            // timer stopped and returns false.
            assertTrue(timer.stop());
            assertFalse(timer.stop());
            assertNull(fired.poll(250, MILLISECONDS), "a stopped timer fired");

            // rescheduled while running: fires at the new time only
            timer.start();
            AbsoluteTime later = Clock.getRealtimeClock().getTime().add(300, 0);
            start = System.nanoTime();
            timer.reschedule(later);
            assertEquals(later, timer.getFireTime());
            // 250 ms rather than 300 leaves room for the gap between reading the realtime clock
            // and nanoTime; a fire at the old 100 ms time would fail.
            assertTrue(next(fired) - start >= 250 * MS, "fired at the old time");
            assertNull(fired.poll(250, MILLISECONDS), "fired twice");
        } finally {
            timer.destroy();
        }
        // After destroy, start, getFireTime and a second destroy all throw IllegalStateException.
        assertThrows(IllegalStateException.class, timer::start);
        assertThrows(IllegalStateException.class, timer::getFireTime);
        assertThrows(IllegalStateException.class, timer::destroy);
    }

    @Test
    void periodicTimerFollowsItsInterval() throws Exception {
        BlockingQueue<Long> fired = new LinkedBlockingQueue<>();
        PeriodicTimer timer = new PeriodicTimer(new RelativeTime(50, 0), new RelativeTime(50, 0),
                new AsyncEventHandler(() -> fired.add(System.nanoTime())));
        try {
            long start = System.nanoTime();
            timer.start();
            for (int k = 1; k <= 3; k++)
                assertTrue(next(fired) - start >= k * 50 * MS, "fire " + k + " early");

            // the new interval must reach the running timer
            timer.setInterval(new RelativeTime(300, 0));
            long mark = System.nanoTime();
            List<Long> after = new ArrayList<>();
            while (after.size() < 3) {
                long at = next(fired);
                // Releases recorded before the mark belong to the old 50 ms schedule and are
                // skipped.
                if (at > mark)
                    after.add(at);
            }
            // (the first may be a stale release of the old schedule; 200 ms leaves room for lag)
            assertTrue(after.get(2) - after.get(1) >= 200 * MS,
                    "spacing after setInterval(300 ms): " + (after.get(2) - after.get(1)) / MS + " ms");

            assertTrue(timer.stop());
            while (fired.poll(150, MILLISECONDS) != null)
                ; // a release from just before stop
            // 500 ms of silence after the drain shows that the stopped timer no longer fires.
            assertNull(fired.poll(500, MILLISECONDS), "fired after stop");
        } finally {
            timer.destroy();
        }
    }

    @Test
    void signalsAndHappeningsFireBoundEvents() throws Exception {
        // One counter for a handler registered with POSIXSignalHandler for SIGUSR1, one for a
        // handler of an event bound to the happening named "16".
        Semaphore viaSignalHandler = new Semaphore(0), viaBinding = new Semaphore(0);
        AsyncEventHandler h = new AsyncEventHandler(viaSignalHandler::release);
        AsyncEvent own = new AsyncEvent();
        own.addHandler(new AsyncEventHandler(viaBinding::release));
        POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, h);
        try {
            own.bindTo("16");
            // A single SIGUSR1 must reach both handlers while the binding holds.
            sigusr1();
            assertTrue(viaSignalHandler.tryAcquire(5, SECONDS), "POSIXSignalHandler handler");
            assertTrue(viaBinding.tryAcquire(5, SECONDS), "event bound to \"16\"");
            own.unbindTo("16");
            sigusr1();
            assertTrue(viaSignalHandler.tryAcquire(5, SECONDS));
            // After unbinding, the signal still reaches the POSIXSignalHandler handler but no
            // longer fires the event.
            assertFalse(viaBinding.tryAcquire(300, MILLISECONDS), "unbound event fired");
        } finally {
            POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, h);
        }

        for (String happening : new String[] {"10", "64", "usr1"})
            assertThrows(UnknownHappeningException.class, () -> own.bindTo(happening), happening);
        assertThrows(UnknownHappeningException.class, () -> own.unbindTo("16"));
        // Registering a handler for SIGBUS is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGBUS, h));
    }

    private static void sigusr1() throws Exception {
        // Sends SIGUSR1 to this JVM through the kill command and waits for the command to exit;
        // delivery can still come later, hence the five-second waits.
        new ProcessBuilder("kill", "-USR1", String.valueOf(ProcessHandle.current().pid())).start().waitFor();
    }
}
