/*
 * Tests for the JVM-wide feasibility set of the priority scheduler. Periodic threads, handlers and
 * shared release parameters are admitted only while their summed load, cost divided by period,
 * stays in bounds: 0.75 is accepted and 0.9 refused. The tests also check that a refused change
 * leaves the old parameters in place, that priorities outside the scheduler band are rejected, and
 * that memory limits below current use are refused. Each test admits threads through `thread`,
 * which records them in `made`, and `@AfterEach` takes every recorded thread back out of the set
 * so the next test starts from an empty load.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The feasibility set is JVM-wide: every thread made here is removed from it after each test. */
class SchedulingTest {
    /**
     * The single scheduler instance; its priority bounds and `isFeasible` are read by several
     * tests.
     */
    private final PriorityScheduler scheduler = PriorityScheduler.instance();
    /**
     * Every thread built by `thread`, including ones never admitted, so the cleanup can remove
     * them all.
     */
    private final List<RealtimeThread> made = new ArrayList<>();

    /** Cost and period in tenths of a millisecond, so the load is cost / period. */
    private static PeriodicParameters periodic(int cost, int period) {
        // The start, deadline and last two arguments are left null; only period and cost are set.
        // For example, `periodic(3, 10)` gives a cost of 300_000 ns and a period of 1 ms, a load
        // of 0.3.
        return new PeriodicParameters(null, new RelativeTime(0, period * 100_000),
                new RelativeTime(0, cost * 100_000), null, null, null);
    }

    /** An unstarted periodic thread; admission needs no start. */
    private RealtimeThread thread(ReleaseParameters release) {
        // Each thread gets the normal priority, so only its release parameters decide admission.
        RealtimeThread t = new RealtimeThread(new PriorityParameters(scheduler.getNormPriority()), release);
        made.add(t);
        return t;
    }

    @AfterEach
    void leaveTheFeasibilitySet() {
        // Threads that were never admitted are removed too; the result of the removal is ignored.
        for (RealtimeThread t : made)
            t.removeFromFeasibility();
        // With every recorded thread out, the set must be feasible again before the next test
        // runs.
        assertTrue(scheduler.isFeasible());
    }

    @Test
    void admissionStopsAtTheLoadLimit() {
        // The loads are 0.3, 0.4 and 0.3. The first two sum to 0.7 and fit, while adding the third
        // would reach 1.0.
        RealtimeThread a = thread(periodic(3, 10));
        RealtimeThread b = thread(periodic(4, 10));
        RealtimeThread c = thread(periodic(3, 10));
        assertTrue(a.addIfFeasible());
        assertTrue(b.addIfFeasible());
        assertTrue(scheduler.isFeasible());

        // A refused admission must leave the set as feasible as before.
        assertFalse(c.addIfFeasible());
        assertTrue(scheduler.isFeasible());

        // Removing `a` frees 0.3, so `c` now fits for a total of 0.7.
        assertTrue(a.removeFromFeasibility());
        assertTrue(c.addIfFeasible());
        // A thread with null release parameters has no cost/period ratio and is refused.
        assertFalse(thread(null).addIfFeasible(), "aperiodic work has no bounded load");
    }

    @Test
    void setIfFeasibleAppliesOnlyWhatFits() {
        RealtimeThread a = thread(periodic(2, 10));
        assertTrue(a.addIfFeasible());
        // Kept so the refusal below can be checked by identity, not just by value.
        PeriodicParameters original = (PeriodicParameters) a.getReleaseParameters();
        MemoryParameters memory = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);

        // A load of 0.9 is refused. Neither the release parameters nor the memory parameters are
        // applied, as the two checks below show.
        assertFalse(a.setIfFeasible(periodic(9, 10), memory));
        assertSame(original, a.getReleaseParameters());
        assertNull(a.getMemoryParameters());

        PeriodicParameters raised = periodic(6, 10);
        // At 0.6 the change fits, and both parameter objects are installed as given.
        assertTrue(a.setIfFeasible(raised, memory));
        assertSame(raised, a.getReleaseParameters());
        assertSame(memory, a.getMemoryParameters());
        // the admitted load is now 0.6, not the 0.2 admitted first
        assertFalse(thread(periodic(3, 10)).addIfFeasible());
    }

    @Test
    void plainSetOfReleaseParametersReachesTheAdmittedLoad() {
        RealtimeThread a = thread(periodic(1, 10));
        assertTrue(a.addIfFeasible());
        // A plain set does not check feasibility, but it still replaces the 0.1 counted for `a`
        // with 0.7.
        a.setReleaseParameters(periodic(7, 10));
        assertFalse(thread(periodic(2, 10)).addIfFeasible(), "0.7 admitted, no room for 0.2");
    }

    @Test
    void periodicParametersSetIfFeasibleChecksTheBoundThreads() {
        // This parameter object is bound to `a`, so changing it changes the load admitted for `a`.
        PeriodicParameters shared = periodic(2, 10);
        RealtimeThread a = thread(shared);
        RealtimeThread b = thread(periodic(4, 10));
        assertTrue(a.addIfFeasible());
        assertTrue(b.addIfFeasible());
        RelativeTime period = shared.getPeriod();
        RelativeTime cost = shared.getCost();

        // A 10 ms period with a 5 ms cost is 0.5, plus `b`'s 0.4, giving 0.9. That is refused, and
        // the old period and cost objects stay.
        assertFalse(shared.setIfFeasible(new RelativeTime(10, 0), new RelativeTime(5, 0), null));
        assertSame(period, shared.getPeriod());
        assertSame(cost, shared.getCost());
        // This is 0.2 + 0.4 + 0.1 = 0.7, which fits only if `shared` still counts as 0.2.
        assertTrue(thread(periodic(1, 10)).addIfFeasible(), "the refused values were undone");

        // Drops the 0.1 thread from both the list and the set, so only `a` and `b` remain and the
        // cleanup does not remove it again.
        made.remove(made.size() - 1).removeFromFeasibility();
        RelativeTime newCost = new RelativeTime(3, 0);
        // A cost of 3 ms over a period of 10 ms is 0.3.
        assertTrue(shared.setIfFeasible(new RelativeTime(10, 0), newCost, null));
        assertSame(newCost, shared.getCost());
        assertFalse(thread(periodic(2, 10)).addIfFeasible(), "0.3 + 0.4 admitted, no room for 0.2");
    }

    @Test
    void setPeriodChangesTheAdmittedLoad() {
        PeriodicParameters shared = periodic(3, 10);
        assertTrue(thread(shared).addIfFeasible());
        // A cost of 0.3 ms over a period of 0.5 ms gives 0.6 for the bound thread.
        shared.setPeriod(new RelativeTime(0, 500_000));
        assertFalse(thread(periodic(3, 10)).addIfFeasible(), "0.6 admitted, no room for 0.3");
        // A period of 2 ms with the same 0.3 ms cost drops the load to 0.15.
        shared.setPeriod(new RelativeTime(2, 0));
        assertTrue(thread(periodic(3, 10)).addIfFeasible(), "0.15 admitted, room for 0.3");
    }

    @Test
    void handlerEntryFollowsItsReleaseParameters() {
        PeriodicParameters release = periodic(1, 10);
        // The handler is not recorded in `made`, so the `finally` below removes it from the shared
        // set itself.
        AsyncEventHandler h = new AsyncEventHandler(null, release, null, null, null, true, null);
        try {
            assertTrue(h.addToFeasibility());
            // `addToFeasibility` adds without checking, so the set can become infeasible, as the
            // next step shows.
            assertTrue(thread(periodic(6, 10)).addToFeasibility());
            // A cost of 0.5 ms on the handler plus the thread's 0.6 gives 1.1. `isFeasible` must
            // see the new cost through the handler's entry.
            release.setCost(new RelativeTime(0, 500_000));
            assertFalse(scheduler.isFeasible(), "a load of 1.1 counted as feasible");
            release.setCost(new RelativeTime(0, 100_000));
            // A period of 1 ms with a cost of 0.15 ms is 0.15, plus 0.6, giving 0.75.
            assertTrue(release.setIfFeasible(new RelativeTime(1, 0), new RelativeTime(0, 150_000),
                    new RelativeTime(1, 0)), "a load of 0.75 refused");
        } finally {
            h.removeFromFeasibility();
        }
    }

    @Test
    void prioritiesStayWithinTheSchedulerBounds() {
        // The realtime band must lie wholly above Java's `Thread.MAX_PRIORITY`, with normal
        // strictly between its ends.
        int min = PriorityScheduler.MIN_PRIORITY, max = scheduler.getMaxPriority(), norm = scheduler.getNormPriority();
        assertTrue(min > Thread.MAX_PRIORITY && min < norm && norm < max, min + " < " + norm + " < " + max);
        RealtimeThread t = thread(null);

        PriorityParameters top = new PriorityParameters(max);
        t.setSchedulingParameters(top);
        assertSame(top, t.getSchedulingParameters());
        // Both out-of-band values throw, and the previously set parameters stay in place.
        assertThrows(IllegalArgumentException.class, () -> t.setSchedulingParameters(new PriorityParameters(max + 1)));
        assertThrows(IllegalArgumentException.class, () -> t.setSchedulingParameters(new PriorityParameters(0)));
        assertSame(top, t.getSchedulingParameters());
        // The range is also checked when an already bound `PriorityParameters` is changed; its
        // value stays at `max`.
        assertThrows(IllegalArgumentException.class, () -> top.setPriority(max + 1));
        assertEquals(max, top.getPriority());
    }

    @Test
    void memoryLimitsAreSetOnlyAboveTheUse() throws Exception {
        // Runs on a realtime thread because the limits are set on `currentRealtimeThread`.
        InRealtimeThread.run(() -> {
            MemoryParameters limits = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
            RealtimeThread.currentRealtimeThread().setMemoryParameters(limits);
            // Uses 4096 bytes in a scoped area, 2048 in immortal memory and 64 × 64 KiB (4 MiB) on
            // the heap. Each use exceeds the 1024-byte limits tried next.
            new LTMemory(64 * 1024).enter(() -> new byte[4096].hashCode());
            ImmortalMemory.instance().executeInArea(() -> new byte[2048].hashCode());
            byte[][] heap = new byte[64][];
            for (int i = 0; i < heap.length; i++)
                heap[i] = new byte[64 * 1024];

            // Each refused limit is left at `NO_MAX`, as the assertions below check.
            assertFalse(limits.setMaxMemoryAreaIfFeasible(1024));
            assertFalse(limits.setMaxImmortalIfFeasible(1024));
            assertFalse(limits.setAllocationRateIfFeasible(0));
            assertEquals(MemoryParameters.NO_MAX, limits.getMaxMemoryArea());
            assertEquals(MemoryParameters.NO_MAX, limits.getMaxImmortal());
            assertEquals(MemoryParameters.NO_MAX, limits.getAllocationRate());

            // 1 MiB (1 << 20) is above the 4096 and 2048 bytes allocated here, so these limits are
            // accepted.
            assertTrue(limits.setMaxMemoryAreaIfFeasible(1 << 20));
            assertTrue(limits.setMaxImmortalIfFeasible(1 << 20));
            assertTrue(limits.setAllocationRateIfFeasible(Long.MAX_VALUE));
            assertEquals(1 << 20, limits.getMaxMemoryArea());

            // Going back to `NO_MAX` is always above current use, so it is accepted.
            assertTrue(limits.setMaxMemoryAreaIfFeasible(MemoryParameters.NO_MAX));
            assertTrue(limits.setMaxImmortalIfFeasible(MemoryParameters.NO_MAX));
            assertTrue(limits.setAllocationRateIfFeasible(MemoryParameters.NO_MAX));
            assertEquals(MemoryParameters.NO_MAX, limits.getMaxMemoryArea());
            assertEquals(MemoryParameters.NO_MAX, limits.getMaxImmortal());
        });
    }
}
