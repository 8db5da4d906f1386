/*
 * Tests for realtime threads and the objects that steer them: parameter binding, priority
 * propagation, periodic release, deadline-miss handling, no-heap threads, monitor-control
 * policies, asynchronous interruption and `Timed`. Most tests start their logic through `start`,
 * which stores anything the logic throws in `failure`. `join` then waits for the thread and
 * rethrows that throwable on the test thread, so assertions inside a realtime thread fail the
 * test. Shared results pass out of the threads through one-element arrays, latches and static
 * volatile fields.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadsTest {

    /**
     * The scheduler's normal priority, used wherever a test needs an ordinary realtime thread.
     */
    private static final int NORM = PriorityScheduler.instance().getNormPriority();

    /**
     * One slot shared by every thread this test instance starts through `start`. A later failure
     * overwrites an earlier one, and `join` checks it after each thread.
     */
    private final Throwable[] failure = new Throwable[1];

    /** Starts a realtime thread on logic; join() then rethrows what the logic threw. */
    private RealtimeThread start(SchedulingParameters scheduling, ReleaseParameters release,
                                 InRealtimeThread.Logic logic) {
        // The three null arguments leave the other parameters unset; the wrapped logic stores any
        // throwable, including assertion errors, instead of letting it end the thread unseen.
        RealtimeThread thread = new RealtimeThread(scheduling, release, null, null, null, () -> {
            try {
                logic.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        return thread;
    }

    private void join(RealtimeThread thread) throws Exception {
        // Waits at most 20 s; a thread still alive after that fails the test rather than blocking
        // it.
        thread.join(20000);
        assertFalse(thread.isAlive(), "realtime thread did not end");
        // Exceptions are rethrown as they are, and assertion errors and other errors take the
        // second branch.
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    @Test
    void realtimeThreadRunsItsLogicAndUnbindsItsParametersAtExit() throws Exception {
        PriorityParameters priority = new PriorityParameters(NORM);
        RealtimeThread[] current = new RealtimeThread[1];
        RealtimeThread thread = start(priority, null, () -> {
            current[0] = RealtimeThread.currentRealtimeThread();
            assertSame(HeapMemory.instance(), RealtimeThread.getCurrentMemoryArea());
            // While the thread runs, its priority parameters count it as bound.
            assertEquals(1, priority.boundThreadCount());
        });
        join(thread);
        assertSame(thread, current[0]);
        assertSame(HeapMemory.instance(), thread.getMemoryArea());
        // Once the thread has exited the count is back to zero.
        assertEquals(0, priority.boundThreadCount(), "parameters still bound after exit");
    }

    @Test
    void sharedPriorityBelowTheRealtimeBandReachesStartedThreads() throws Exception {
        PriorityParameters shared = new PriorityParameters(5);
        // `running` waits until both threads are inside their logic, and `done` keeps them alive
        // until the change has been checked.
        CountDownLatch running = new CountDownLatch(2), done = new CountDownLatch(1);
        InRealtimeThread.Logic logic = () -> {
            running.countDown();
            done.await();
        };
        RealtimeThread a = start(shared, null, logic), b = start(shared, null, logic);
        assertTrue(running.await(5, TimeUnit.SECONDS));
        // Priority 8 is below the realtime band. Changing the shared object must reach both
        // running threads' Java priority.
        shared.setPriority(8);
        assertEquals(8, a.getPriority());
        assertEquals(8, b.getPriority());
        done.countDown();
        join(a);
        join(b);
    }

    @Test
    void periodicThreadIsReleasedOncePerPeriod() throws Exception {
        int[] releases = new int[1];
        long[] fourth = new long[1];
        long before = System.nanoTime();
        // A cold first start can miss a deadline and get a false return; releases are counted.
        join(start(new PriorityParameters(NORM), new PeriodicParameters(new RelativeTime(50, 0)), () -> {
            // Stops after 4 successful releases or 12 calls, whichever comes first; only true
            // returns are counted.
            for (int call = 0; call < 12 && releases[0] < 4; call++)
                if (RealtimeThread.waitForNextPeriod()) releases[0]++;
            fourth[0] = System.nanoTime();
        }));
        assertEquals(4, releases[0]);
        // release k comes no earlier than k periods after the start
        assertTrue(fourth[0] - before >= TimeUnit.MILLISECONDS.toNanos(200), "released too early");
    }

    private static PeriodicParameters deadline20ms(AsyncEventHandler missHandler) {
        // A 50 ms period with a 20 ms deadline, so any logic that runs longer than 20 ms misses
        // it.
        return new PeriodicParameters(null, new RelativeTime(50, 0), null, new RelativeTime(20, 0), null, missHandler);
    }

    @Test
    void deadlineMissRunsTheMissHandlerOrMakesWaitForNextPeriodFalse() throws Exception {
        // with a miss handler: it runs on its own thread and reschedules the periodic thread
        RealtimeThread[] periodic = new RealtimeThread[1];
        Thread[] handlerThread = new Thread[1];
        CountDownLatch handled = new CountDownLatch(1);
        AsyncEventHandler missHandler = new AsyncEventHandler(true, () -> {
            handlerThread[0] = Thread.currentThread();
            handled.countDown();
            // The handler reschedules the periodic thread; the assertion that `waitForNextPeriod`
            // then returns true relies on this.
            periodic[0].schedulePeriodic();
        });
        boolean[] released = new boolean[1];
        InRealtimeThread.Logic overrun = () -> {
            // A 40 ms sleep overruns the 20 ms deadline in the first period.
            RealtimeThread.sleep(new RelativeTime(40, 0));
            released[0] = RealtimeThread.waitForNextPeriod();
        };
        periodic[0] = start(new PriorityParameters(NORM), deadline20ms(missHandler), overrun);
        join(periodic[0]);
        assertTrue(handled.await(10, TimeUnit.SECONDS), "miss handler did not run");
        // The handler must run on a thread of its own, and that thread must be a realtime thread.
        assertNotSame(periodic[0], handlerThread[0]);
        assertTrue(handlerThread[0] instanceof RealtimeThread);
        assertTrue(released[0]);

        // without one: waitForNextPeriod reports the miss
        join(start(new PriorityParameters(NORM), deadline20ms(null), overrun));
        assertFalse(released[0], "a missed deadline without handler must make waitForNextPeriod false");
    }

    @Test
    void aSleepToTheNextReleaseOutlastsASchedulePeriodic() throws Exception {
        long[] released = new long[2];
        CountDownLatch first = new CountDownLatch(1);
        // A 200 ms period; only true returns fill `released`, so the loop ends after two
        // successful releases.
        RealtimeThread thread = start(new PriorityParameters(NORM), new PeriodicParameters(new RelativeTime(200, 0)), () -> {
            for (int i = 0; i < 2; )
                if (RealtimeThread.waitForNextPeriod()) {
                    released[i++] = System.nanoTime();
                    first.countDown();
                }
        });
        assertTrue(first.await(10, TimeUnit.SECONDS));
        // `schedulePeriodic` is called about 50 ms into the sleep before the second release.
        Thread.sleep(50);
        thread.schedulePeriodic();
        join(thread);
        // The second release must still come about one full period after the first; the 180 ms
        // bound leaves 20 ms of slack.
        assertTrue(released[1] - released[0] >= TimeUnit.MILLISECONDS.toNanos(180),
                "released after " + (released[1] - released[0]) / 1000000 + " ms of a 200 ms period");
    }

    /**
     * Written by the miss handler and read by the test after the thread ends.
     */
    static volatile int missRuns, missHandlerOnTheEvent;

    /**
     * A static nested class, so it holds no reference to the test instance.
     */
    static final class MissedTwice implements Runnable {
        public void run() {
            try {
                // Two periods, each overrunning the 5 ms deadline with a 40 ms sleep.
                for (int i = 0; i < 2; i++) {
                    RealtimeThread.sleep(new RelativeTime(40, 0));
                    RealtimeThread.waitForNextPeriod();
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    void noHeapMissesReachAHeapMissHandlerThroughTheHelperAlone() throws Exception {
        ImmortalMemory immortal = ImmortalMemory.instance();
        RealtimeThread[] made = new RealtimeThread[1];
        AsyncEventHandler[] missHandler = new AsyncEventHandler[1];
        missHandler[0] = new AsyncEventHandler(true, () -> {
            missRuns++;
            // Reads the thread's deadline event directly and counts the runs in which this heap
            // handler is attached to it.
            AsyncEvent deadlineEvent = made[0].deadlineEvent;
            if (deadlineEvent != null && deadlineEvent.handledBy(missHandler[0]))
                missHandlerOnTheEvent++;
            made[0].schedulePeriodic();
        });
        // The thread object is created in immortal memory and given the immortal area to run in.
        // Its 5 ms deadline routes misses to the heap handler.
        immortal.executeInArea(() -> made[0] = new NoHeapRealtimeThread(new PriorityParameters(NORM),
                new PeriodicParameters(null, new RelativeTime(50, 0), null, new RelativeTime(5, 0), null, missHandler[0]),
                null, immortal, null, new MissedTwice()));
        made[0].start();
        join(made[0]);
        assertTrue(missRuns > 0, "miss handler did not run");
        // Misses must reach the handler while it is never attached to the no-heap thread's
        // deadline event.
        assertEquals(0, missHandlerOnTheEvent, "the heap handler took the helper's place on the no-heap event");
    }

    @Test
    void aDeadlineAlreadyPastWhenTheThreadStartsIsMissedQuietly() throws Exception {
        // 1 ns has passed before the deadline timer starts, so the timer fires inside its start.
        CountDownLatch missed = new CountDownLatch(1);
        // A deadline of 1 ns.
        PeriodicParameters release = new PeriodicParameters(null, new RelativeTime(50, 0), null,
                new RelativeTime(0, 1), null, new AsyncEventHandler(true, missed::countDown));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Captures standard error to check that no message is printed while the miss is handled;
        // it is restored in `finally` even when the test fails.
        System.setErr(new PrintStream(err, true));
        try {
            join(start(new PriorityParameters(NORM), release, () -> { }));
            assertTrue(missed.await(10, TimeUnit.SECONDS), "miss handler did not run");
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString().contains("Timer has not been started"), err.toString());
    }

    /**
     * Written by the no-heap logic, which can reach only static state, and checked by the test
     * afterwards.
     */
    static volatile Object nhSeen;
    static volatile Throwable nhHeapTouch;

    static final class NoHeapLogic implements Runnable {
        public void run() {
            nhSeen = RealtimeThread.getCurrentMemoryArea();
            try {
                // Entering the heap from a no-heap thread must throw; the throwable is recorded,
                // and it is expected to be a `MemoryAccessError`.
                HeapMemory.instance().enter(new NoHeapLogic());
            } catch (Throwable t) {
                nhHeapTouch = t;
            }
        }
    }

    @Test
    void noHeapThreadRunsOnlyWithParametersOutsideTheHeap() throws Exception {
        ImmortalMemory immortal = ImmortalMemory.instance();
        RealtimeThread[] made = new RealtimeThread[1];
        immortal.executeInArea(() -> made[0] = new NoHeapRealtimeThread(new PriorityParameters(NORM), null, null,
                immortal, null, new NoHeapLogic()));
        made[0].start();
        // Joined directly because this logic is not wrapped by `start`, so `failure` is not
        // involved.
        made[0].join(20000);
        assertFalse(made[0].isAlive());
        assertSame(immortal, nhSeen);
        assertTrue(nhHeapTouch instanceof MemoryAccessError, String.valueOf(nhHeapTouch));

        // Allocated on the heap, so a no-heap thread must refuse it with
        // `IllegalArgumentException`.
        PriorityParameters inHeap = new PriorityParameters(NORM);
        immortal.executeInArea(() -> assertThrows(IllegalArgumentException.class,
                () -> new NoHeapRealtimeThread(inHeap, null, null, immortal, null, new NoHeapLogic())));
    }

    @Test
    void realtimePrioritiesReachTheThreadInOrder() throws Exception {
        // Starts at the bottom of the realtime band and is raised to the top while the thread
        // runs.
        PriorityParameters priority = new PriorityParameters(PriorityScheduler.MIN_PRIORITY);
        CountDownLatch started = new CountDownLatch(1), raised = new CountDownLatch(1);
        int[] seen = new int[3];
        RealtimeThread thread = start(priority, null, () -> {
            // Readings are taken from the thread's Java priority, which is where the realtime
            // priority must show.
            seen[0] = Thread.currentThread().getPriority();
            started.countDown();
            assertTrue(raised.await(20, TimeUnit.SECONDS));
            seen[2] = Thread.currentThread().getPriority();
        });
        assertTrue(started.await(20, TimeUnit.SECONDS));
        priority.setPriority(PriorityScheduler.MAX_PRIORITY);
        raised.countDown();
        join(thread);
        // A separate thread at normal priority gives the middle reading.
        join(start(new PriorityParameters(NORM), null, () -> seen[1] = Thread.currentThread().getPriority()));
        // Min, normal and max realtime priorities must map to strictly increasing Java priorities.
        assertTrue(seen[0] < seen[1] && seen[1] < seen[2], "min, norm, max: " + Arrays.toString(seen));
    }

    /**
     * A policy subclass that the monitor-control code does not recognise.
     */
    static class OtherPolicy extends MonitorControl {
    }

    @Test
    void monitorPoliciesAreKeptPerObjectAndMustBeKnownAndImmortal() throws Exception {
        PriorityInheritance inheritance = PriorityInheritance.instance();
        // With no change made, the default policy is priority inheritance.
        assertSame(inheritance, MonitorControl.getMonitorControl());

        Object monitor = new Object();
        PriorityCeilingEmulation ceiling = PriorityCeilingEmulation.instance(PriorityScheduler.MAX_PRIORITY);
        // Asking again for the same ceiling returns the same instance.
        assertSame(ceiling, PriorityCeilingEmulation.instance(PriorityScheduler.MAX_PRIORITY));
        assertSame(inheritance, MonitorControl.getMonitorControl(monitor), "an object without its own policy has the default");
        // The per-object setter returns the policy the object had before.
        assertSame(inheritance, MonitorControl.setMonitorControl(monitor, ceiling));
        assertSame(ceiling, MonitorControl.getMonitorControl(monitor));
        assertSame(ceiling, MonitorControl.setMonitorControl(monitor, inheritance));
        assertSame(inheritance, MonitorControl.getMonitorControl(monitor));

        MonitorControl inHeap = new OtherPolicy();
        // A heap-allocated policy is refused both for one object and as the default.
        assertThrows(IllegalArgumentException.class, () -> MonitorControl.setMonitorControl(monitor, inHeap));
        assertThrows(IllegalArgumentException.class, () -> MonitorControl.setMonitorControl(inHeap));
        // Created in immortal memory but of an unknown class, so it fails with
        // `UnsupportedOperationException` instead, and the object keeps its policy.
        MonitorControl unknown = (MonitorControl) ImmortalMemory.instance().newInstance(OtherPolicy.class);
        assertThrows(UnsupportedOperationException.class, () -> MonitorControl.setMonitorControl(monitor, unknown));
        assertSame(inheritance, MonitorControl.getMonitorControl(monitor));
        assertThrows(IllegalArgumentException.class, () -> PriorityCeilingEmulation.instance(PriorityScheduler.MIN_PRIORITY - 1));

        // Changing the default affects objects that have no policy of their own.
        assertSame(inheritance, MonitorControl.setMonitorControl(ceiling));
        assertSame(ceiling, MonitorControl.getMonitorControl(new Object()));
        // Restores priority inheritance as the default, since the default is shared by the whole
        // JVM.
        assertSame(ceiling, MonitorControl.setMonitorControl(inheritance));
        assertSame(inheritance, MonitorControl.getMonitorControl());
    }

    /** Sleeps for millis in RealtimeThread.sleep and records how that ended. */
    static class Sleeper implements Interruptible {
        /**
         * The sleep length for one run of the logic.
         */
        final long millis;
        final CountDownLatch inside = new CountDownLatch(1);
        /**
         * Set to "stopped" before the sleep starts. It stays "stopped" only if the sleep is cut
         * short by an asynchronous interrupt, and changes to "completed" or "plain
         * InterruptedException" otherwise.
         */
        volatile String outcome = "not run";
        volatile AsynchronouslyInterruptedException action;

        Sleeper(long millis) {
            this.millis = millis;
        }

        public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
            outcome = "stopped";
            // Lets the test fire only once the logic is inside `doInterruptible`.
            inside.countDown();
            try {
                RealtimeThread.sleep(new RelativeTime(millis, 0));
                outcome = "completed";
            } catch (AsynchronouslyInterruptedException interrupted) {
                // Rethrown so that `doInterruptible` sees the interrupt and stops the logic.
                throw interrupted;
            } catch (InterruptedException plain) {
                outcome = "plain InterruptedException";
            }
        }

        public void interruptAction(AsynchronouslyInterruptedException e) {
            // Records which `AsynchronouslyInterruptedException` was passed when the logic was
            // interrupted.
            action = e;
        }
    }

    @Test
    void fireInterruptsTheLogicInsideDoInterruptible() throws Exception {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        // With no thread inside `doInterruptible`, `fire` has nobody to interrupt and returns
        // false.
        assertFalse(aie.fire(), "nobody is inside doInterruptible");
        Sleeper logic = new Sleeper(10000);
        RealtimeThread thread = start(null, null, () -> {
            // Returns true after the logic was stopped by the fire.
            assertTrue(aie.doInterruptible(logic));
            // neither a pending AIE nor an interrupt status is left behind
            long start = System.nanoTime();
            // A full 30 ms sleep and a false `clear` show that nothing pending was left after
            // `doInterruptible` returned.
            RealtimeThread.sleep(new RelativeTime(30, 0));
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(30));
            assertFalse(aie.clear());
        });
        assertTrue(logic.inside.await(10, TimeUnit.SECONDS));
        // The 10 s sleep is cut short here, so the thread ends long before `join` times out.
        assertTrue(aie.fire());
        join(thread);
        assertEquals("stopped", logic.outcome);
        // The interrupted logic was passed the same exception that was fired.
        assertSame(aie, logic.action);
        assertFalse(aie.fire(), "nobody is inside doInterruptible any more");
    }

    @Test
    void fireWhileDisabledIsDeliveredAtEnableOnce() throws Exception {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        CountDownLatch disabled = new CountDownLatch(1), fired = new CountDownLatch(1);
        String[] rounds = new String[2];
        RealtimeThread thread = start(null, null, () -> {
            for (int round = 0; round < 2; round++) {
                int r = round;
                rounds[r] = "interrupted";
                // Round 0 disables, waits for the test to fire, then enables. Round 1 disables and
                // enables with nothing fired. `rounds[r]` reaches "completed" only if `enable` did
                // not interrupt.
                aie.doInterruptible(new Sleeper(0) {
                    @Override
                    public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
                        assertTrue(aie.disable());
                        if (r == 0) {
                            disabled.countDown();
                            try {
                                assertTrue(fired.await(10, TimeUnit.SECONDS));
                            } catch (InterruptedException plain) {
                                throw new AssertionError(plain);
                            }
                        }
                        aie.enable();
                        rounds[r] = "completed";
                    }
                });
            }
        });
        assertTrue(disabled.await(10, TimeUnit.SECONDS));
        // A fire while interruption is disabled returns false but stays pending until `enable`.
        assertFalse(aie.fire(), "deferred while disabled");
        fired.countDown();
        join(thread);
        assertEquals("interrupted", rounds[0], "the deferred fire is delivered at enable");
        assertEquals("completed", rounds[1], "an enable with no fire pending must not interrupt");
    }

    @Test
    void enableReplayingAFireRacesAnotherFireWithoutDeadlock() throws Exception {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        // Every run disables, spins briefly and enables again, so a pending fire is replayed at
        // `enable` while the other thread keeps firing.
        Interruptible disableThenEnable = new Sleeper(0) {
            @Override
            public void run(AsynchronouslyInterruptedException e) {
                e.disable();
                for (int spin = 0; spin < 200; spin++)
                    Thread.onSpinWait();
                e.enable();
            }
        };
        int[] rounds = new int[1];
        // Ten thousand rounds; a deadlock shows up as the thread still being alive at the 30 s
        // join.
        RealtimeThread target = new RealtimeThread(null, null, null, null, null, () -> {
            for (; rounds[0] < 10000; rounds[0]++) {
                try {
                    aie.doInterruptible(disableThenEnable);
                } catch (Exception late) {
                    // A fire that lands after `doInterruptible` has returned surfaces as an
                    // exception here, and `clear` drops it so the next round starts clean.
                    aie.clear();
                }
            }
        });
        Thread firer = new Thread(() -> {
            while (target.isAlive())
                aie.fire();
        });
        // Both threads are daemons, so a deadlocked pair cannot keep the JVM running.
        target.setDaemon(true);
        firer.setDaemon(true);
        target.start();
        firer.start();
        target.join(30000);
        assertFalse(target.isAlive(), "deadlocked after " + rounds[0] + " rounds");
    }

    @Test
    void timedStopsLogicThatRunsPastTheTimeoutAndCanBeReused() throws Exception {
        InRealtimeThread.run(() -> {
            // A 100 ms timeout against a 10 s sleep; the logic must be stopped when the timeout
            // fires.
            Timed timed = new Timed(new RelativeTime(100, 0));
            Sleeper tooLong = new Sleeper(10000);
            long start = System.nanoTime();
            assertTrue(timed.doInterruptible(tooLong));
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
            assertEquals("stopped", tooLong.outcome);
            // The interrupt the logic receives is the `Timed` instance itself.
            assertSame(timed, tooLong.action);

            // a logic that throws leaves the instance reusable, and one that ends in time runs whole
            class Failure extends RuntimeException { }
            // The logic's own exception passes out of `doInterruptible`, and the same instance is
            // then used again.
            assertThrows(Failure.class, () -> timed.doInterruptible(new Sleeper(0) {
                @Override
                public void run(AsynchronouslyInterruptedException e) {
                    throw new Failure();
                }
            }));
            // A 10 ms sleep finishes well inside 100 ms, so it completes and receives no
            // interrupt.
            Sleeper quick = new Sleeper(10);
            assertTrue(timed.doInterruptible(quick));
            assertEquals("completed", quick.outcome);
            assertNull(quick.action);
        });
    }

    @Test
    void timedNobodyKeepsIsCollectedWithItsTimer() throws Exception {
        WeakReference<?>[] timed = new WeakReference<?>[1];
        InRealtimeThread.run(() -> {
            // The long timeout keeps the timer from firing during the test.
            Timed used = new Timed(new RelativeTime(60000, 0));
            assertTrue(used.doInterruptible(new Sleeper(0)));
            timed[0] = new WeakReference<>(used);
        });
        // Collects up to 100 times, 50 ms apart, about 5 s in all, until the `Timed` is gone.
        for (int i = 0; i < 100 && timed[0].get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(timed[0].get(), "a Timed and its timer thread stay for good");
    }
}
