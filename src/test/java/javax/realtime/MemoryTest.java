/*
 * Checks the javax.realtime memory areas by their effects: the area MemoryArea.getMemoryArea
 * reports for new objects, scope reference counts and portals, budgets charged and returned,
 * physical areas, and the wait-free queues. Most checks run inside InRealtimeThread.run, because
 * entering an area from a plain thread throws IllegalThreadStateException, as the first test
 * shows. Results leave the realtime thread through small arrays that the lambdas capture.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MemoryTest {

    /**
     * Gives SizeEstimator.reserve and newInstance a class with a fixed field layout; the fields
     * are never read.
     */
    static final class Node {
        long value;
        Object next;
    }

    @Test
    void heapAndImmortalHoldWhatIsMadeInThem() throws Exception {
        ImmortalMemory immortal = ImmortalMemory.instance();
        HeapMemory heap = HeapMemory.instance();
        assertSame(immortal, ImmortalMemory.instance());
        assertSame(heap, HeapMemory.instance());
        Runnable nothing = () -> { };
        // enter from the JUnit thread, which is not a RealtimeThread, is refused even for heap and
        // immortal memory.
        assertThrows(IllegalThreadStateException.class, () -> immortal.enter(nothing));
        assertThrows(IllegalThreadStateException.class, () -> heap.enter(nothing));

        Object[] made = new Object[2];
        InRealtimeThread.run(() -> immortal.enter(() -> {
            made[0] = new Object();
            assertSame(immortal, RealtimeThread.getCurrentMemoryArea());
            // Entering heap from inside immortal moves allocation to the heap for the inner logic
            // only.
            heap.enter(() -> made[1] = new Object());
        }));
        assertSame(immortal, MemoryArea.getMemoryArea(made[0]));
        assertSame(heap, MemoryArea.getMemoryArea(made[1]));

        long before = immortal.memoryConsumed();
        // executeInArea, newInstance and newArray allocate in immortal from a plain thread,
        // without enter.
        immortal.executeInArea(() -> made[0] = new Object());
        assertSame(immortal, MemoryArea.getMemoryArea(made[0]));
        assertSame(immortal, MemoryArea.getMemoryArea(immortal.newInstance(Node.class)));
        assertSame(immortal, MemoryArea.getMemoryArea(
                immortal.newInstance(StringBuilder.class.getConstructor(String.class), new Object[] {"x"})));
        Object array = immortal.newArray(int.class, 8);
        assertSame(immortal, MemoryArea.getMemoryArea(array));
        // newArray of 8 ints must charge at least its 32 bytes of payload to immortal.
        assertTrue(immortal.memoryConsumed() - before >= 8 * Integer.BYTES);
        // The caller's context is back once executeInArea and newInstance return.
        assertSame(heap, MemoryArea.getMemoryArea(new Object()));
    }

    @Test
    void scopesHoldWhatIsMadeInsideWhileEntered() throws Exception {
        SizeEstimator estimate = new SizeEstimator();
        // The estimate for a 2000-element reference array gives the last two scopes a computed
        // size instead of a fixed 16 KB.
        estimate.reserveArray(2000);
        ScopedMemory[] scopes = {new LTMemory(16 * 1024), new VTMemory(16 * 1024),
                                 new LTMemory(estimate), new VTMemory(estimate)};
        InRealtimeThread.run(() -> {
            Object outside = new Object();
            for (ScopedMemory scope : scopes) {
                scope.enter(() -> {
                    assertSame(scope, RealtimeThread.getCurrentMemoryArea());
                    assertSame(scope, MemoryArea.getMemoryArea(new Object()));
                    // Objects made before entering keep their heap area.
                    assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(outside));
                    // The enclosing thread is the only one inside, so the count is 1 here and
                    // falls to 0 on exit.
                    assertEquals(1, scope.getReferenceCount());
                    Object portal = new Object();
                    scope.setPortal(portal);
                    assertSame(portal, scope.getPortal());
                });
                assertEquals(0, scope.getReferenceCount(), scope.toString());
            }
        });
    }

    @Test
    void scopeRulesAtEntryAndExit() throws Exception {
        // runRunnable prints an escaping exception's stack trace inside the scope, so inner must
        // hold that too: at 8 KB the print runs out and OutOfMemoryError replaces the
        // ThrowBoundaryError.
        LTMemory outer = new LTMemory(8192), inner = new LTMemory(64 * 1024);
        RuntimeException madeOutside = new IllegalStateException("outside");
        InRealtimeThread.run(() -> {
            // Entering outer from within inner would make outer its own descendant, which enter
            // refuses with ScopedCycleException.
            outer.enter(() -> inner.enter(() -> assertThrows(ScopedCycleException.class,
                    () -> outer.enter(() -> { }))));
            // Both were left, so their parents are cleared: inner may now be entered on its own.
            inner.enter(() -> { });
            assertEquals(0, outer.getReferenceCount());

            ThrowBoundaryError boundary = assertThrows(ThrowBoundaryError.class,
                    () -> inner.enter(() -> { throw new IllegalStateException("inside"); }));
            // An exception made inside the scope cannot leave it, so enter throws a
            // ThrowBoundaryError that carries the original message and is allocated in immortal
            // memory.
            assertTrue(boundary.getMessage().contains("inside"), boundary.getMessage());
            assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(boundary));
            // An exception made outside the scope passes through enter as the same object.
            assertSame(madeOutside, assertThrows(IllegalStateException.class,
                    () -> inner.enter(() -> { throw madeOutside; })));
            assertEquals(0, inner.getReferenceCount());

            // A portal must be made in the scope, is read only from a thread inside it, and is
            // gone once the last thread has left.
            inner.enter(() -> {
                // madeOutside lives on the heap, so storing it as the portal fails with
                // IllegalAssignmentError.
                assertThrows(IllegalAssignmentError.class, () -> inner.setPortal(madeOutside));
                inner.setPortal(new Object());
            });
            assertThrows(IllegalAssignmentError.class, inner::getPortal);
            inner.enter(() -> assertNull(inner.getPortal()));
        });
    }

    @Test
    void joinReturnsWhenTheLastThreadLeaves() throws Exception {
        LTMemory scope = new LTMemory(8192);
        CountDownLatch entered = new CountDownLatch(1);
        long[] enteredAt = new long[1];
        // The occupant signals its entry and then stays inside the scope for 300 ms.
        RealtimeThread occupant = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                scope.enter(() -> {
                    enteredAt[0] = System.nanoTime();
                    entered.countDown();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (ScopedCycleException e) {
                throw new IllegalStateException(e);
            }
        });
        occupant.start();
        InRealtimeThread.run(() -> {
            entered.await();
            // join blocks until the occupant leaves, so 300 ms have passed since it entered and
            // the count is 0.
            scope.join();
            assertEquals(0, scope.getReferenceCount());
            assertTrue(System.nanoTime() - enteredAt[0] >= 300_000_000L);
        });
        occupant.join(10000);
        assertFalse(occupant.isAlive());
    }

    @Test
    void joinAndEnterAndEnterShareAScopeWithoutDeadlock() throws Exception {
        LTMemory scope = new LTMemory(8192);
        Runnable nothing = () -> { };
        // For one second, one thread repeatedly calls joinAndEnter with a 5 ms timeout while two
        // others enter and leave the same scope; each thread must end within 20 s.
        long end = System.nanoTime() + 1_000_000_000L;
        RealtimeThread[] threads = new RealtimeThread[3];
        for (int i = 0; i < threads.length; i++) {
            boolean joins = i == 0;
            threads[i] = new RealtimeThread(null, null, null, null, null, () -> {
                try {
                    while (System.nanoTime() < end)
                        if (joins)
                            scope.joinAndEnter(nothing, new RelativeTime(5, 0));
                        else
                            scope.enter(nothing);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            threads[i].setDaemon(true); // so deadlocked threads cannot hold the JVM open
            threads[i].start();
        }
        for (RealtimeThread thread : threads) {
            thread.join(20000);
            assertFalse(thread.isAlive(), "joinAndEnter and enter deadlocked");
        }
    }

    @Test
    void scopeBudgetIsChargedAndReclaimed() throws Exception {
        LTMemory scope = new LTMemory(4096);
        long[] remaining = new long[2];
        InRealtimeThread.run(() -> {
            scope.enter(() -> {
                remaining[0] = scope.memoryRemaining();
                Object used = new long[64];
                remaining[1] = scope.memoryRemaining();
                // An 8192-byte array cannot fit in the 4096-byte scope and throws OutOfMemoryError
                // inside it.
                assertThrows(OutOfMemoryError.class, () -> { Object tooBig = new byte[8192]; });
            });
            // The 64-long array must have reduced memoryRemaining by at least its 512 bytes of
            // payload.
            assertTrue(remaining[0] - remaining[1] >= 64 * Long.BYTES, remaining[0] + " then " + remaining[1]);
            // Leaving the last entry reclaims the scope and restores the full 4096 bytes.
            assertEquals(0, scope.memoryConsumed());
            assertEquals(4096, scope.memoryRemaining());
        });
    }

    @Test
    void heapAllocationRateLeavesOutWhatOtherAreasHold() throws Exception {
        long begin = System.nanoTime();
        InRealtimeThread.run(() -> {
            // With no limits to start from, the rate set below is the only one under test.
            MemoryParameters limits = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
            RealtimeThread.currentRealtimeThread().setMemoryParameters(limits);
            Thread.sleep(200);      // so the thread's start-up is a small part of millis below
            // 1 MiB here plus 64 entries that each allocate 1,000,000 bytes in the scope comes to
            // about 65 MB, none of it on the heap.
            ImmortalMemory.instance().newArray(byte.class, 1 << 20);
            LTMemory scope = new LTMemory(1 << 20);
            for (int i = 0; i < 64; i++)
                scope.enter(() -> new byte[1000 * 1000].hashCode());
            // The +1 keeps millis above zero, so the division below cannot divide by zero; for
            // example, a 300 ms run gives (65 << 20) / 600 = 113595.
            long millis = (System.nanoTime() - begin) / 1_000_000 + 1;
            // millis is at least the thread's run time: counted as heap use, the 65 MB made in
            // immortal and scoped memory alone would exceed this rate
            assertTrue(limits.setAllocationRateIfFeasible((65 << 20) / (2 * millis)));
        });
    }

    @Test
    void physicalMemoryAreasAreMadeAndEntered() throws Exception {
        Object shared = PhysicalMemoryManager.SHARED;
        // Three areas of the shared type at separate 4096-byte ranges; each is entered below.
        MemoryArea[] areas = {new ImmortalPhysicalMemory(shared, 0x7A000000L, 4096),
                              new LTPhysicalMemory(shared, 0x7A010000L, 4096),
                              new VTPhysicalMemory(shared, 0x7A020000L, 4096)};
        InRealtimeThread.run(() -> {
            for (MemoryArea area : areas) {
                boolean[] ran = {false};
                area.enter(() -> {
                    ran[0] = true;
                    assertSame(area, RealtimeThread.getCurrentMemoryArea());
                    assertSame(area, MemoryArea.getMemoryArea(new Object()));
                });
                assertTrue(ran[0], area.toString());
            }
        });
        // An unknown memory type name is refused with UnsupportedPhysicalMemoryException.
        assertThrows(UnsupportedPhysicalMemoryException.class,
                () -> new LTPhysicalMemory("NO_SUCH_TYPE", 0x7A030000L, 4096));
        // 0x7A010800 lies inside the LT area spanning 0x7A010000 to 0x7A010FFF, so the overlap is
        // refused with MemoryInUseException.
        assertThrows(MemoryInUseException.class,
                () -> new VTPhysicalMemory(shared, 0x7A010800L, 4096));
        // 0x2000 bytes starting at 0xFFFFF000 end at 0x100001000, and the constructor rejects that
        // range.
        assertThrows(SizeOutOfBoundsException.class,
                () -> new ImmortalPhysicalMemory(shared, 0xFFFFF000L, 0x2000));
        // Keeps the three areas reachable past the overlap check, so their ranges stay taken while
        // the overlapping area is constructed.
        Reference.reachabilityFence(areas);
    }

    @Test
    void sizeEstimateFitsTheObjectsItReserves() throws Exception {
        SizeEstimator estimate = new SizeEstimator();
        // Two Node instances, a four-element reference array and a four-element long array; the
        // scope built from this estimate must be filled exactly, leaving 0 bytes.
        estimate.reserve(Node.class, 2);
        estimate.reserveArray(4);
        estimate.reserveArray(4, long.class);
        LTMemory exact = new LTMemory(estimate);
        long[] remaining = new long[1];
        InRealtimeThread.run(() -> exact.enter(() -> {
            Object a = new Node(), b = new Node(), c = new Object[4], d = new long[4];
            remaining[0] = exact.memoryRemaining();
        }));
        assertEquals(0, remaining[0], "estimate " + estimate.getEstimate());
    }

    @Test
    void waitFreeWriteQueueIsReadInOrder() throws Exception {
        // One-element holder so the reader lambda can see the queue that is made later on the
        // realtime thread.
        WaitFreeWriteQueue[] queue = new WaitFreeWriteQueue[1];
        List<Object> read = new ArrayList<>();
        CountDownLatch drained = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try {
                for (int i = 0; i < 3; i++)
                    read.add(queue[0].read());
                drained.countDown();
                read.add(queue[0].read());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        reader.setDaemon(true);
        InRealtimeThread.run(() -> {
            // Capacity 3, with the realtime thread as writer and the plain thread as reader.
            queue[0] = new WaitFreeWriteQueue(Thread.currentThread(), reader, 3, null);
            for (int i = 1; i <= 3; i++)
                assertTrue(queue[0].write(i));
            // A full queue refuses write with false, and force puts 5 where 3 was, so the reader
            // sees 1, 2, 5.
            assertFalse(queue[0].write(4));
            assertTrue(queue[0].force(5));
        });
        reader.start();
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        // After its three reads the reader blocks on a fourth until this write of 6.
        InRealtimeThread.run(() -> assertTrue(queue[0].write(6)));
        reader.join(10000);
        assertEquals(List.of(1, 2, 5, 6), read);
    }

    @Test
    void waitFreeReadQueueWaitsForData() throws Exception {
        // Capacity 1; read returns null on an empty queue instead of blocking.
        WaitFreeReadQueue queue = new WaitFreeReadQueue(1, true);
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(100);
                queue.write("a");
                queue.write("b");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        writer.setDaemon(true);
        InRealtimeThread.run(() -> {
            assertNull(queue.read());
            writer.start();
            // waitForData blocks until the writer, started 100 ms late, has written.
            queue.waitForData();
            assertEquals("a", queue.read());
            queue.waitForData();
            assertEquals("b", queue.read());
            assertNull(queue.read());
        });
        writer.join(10000);
        assertFalse(writer.isAlive());
    }

    @Test
    void waitFreeDequeueHasBlockingAndNonBlockingEnds() throws Exception {
        // Capacity 2.
        WaitFreeDequeue dequeue = new WaitFreeDequeue(null, null, 2, null);
        assertNull(dequeue.nonBlockingRead());
        dequeue.blockingWrite("x");
        assertEquals("x", dequeue.nonBlockingRead());
        assertTrue(dequeue.nonBlockingWrite("y"));
        assertTrue(dequeue.nonBlockingWrite("z"));
        assertFalse(dequeue.nonBlockingWrite("w"));
        // After y and z the dequeue is full, so nonBlockingWrite refuses w, while force stores v
        // in place of z and the reads yield y, then v.
        assertTrue(dequeue.force("v"));
        assertEquals("y", dequeue.blockingRead());
        assertEquals("v", dequeue.blockingRead());
        assertNull(dequeue.nonBlockingRead());
    }
}
