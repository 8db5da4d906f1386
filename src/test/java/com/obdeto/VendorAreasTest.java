/*
 * Tests two memory areas from com.obdeto against the javax.realtime API. StorageArea is entered
 * from the plain test thread and reclaimed by flush only while no thread is inside it.
 * PinningScope is entered from a RealtimeThread the way a scoped area is. Each test builds its own
 * area, so no state is shared between them.
 */
package com.obdeto;

import static org.junit.jupiter.api.Assertions.*;

import javax.realtime.MemoryArea;
import javax.realtime.RealtimeThread;

import org.junit.jupiter.api.Test;

class VendorAreasTest {

    @Test
    void storageAreaIsEnteredAndFlushedOnlyWhenEmpty() {
        StorageArea area = new StorageArea(4096);
        // Before the area is entered, the portal refuses an object made on the heap, so setPortal
        // needs an object allocated in the area itself.
        assertThrows(IllegalArgumentException.class, () -> area.setPortal(new Object()));
        area.enter(() -> {
            Object made = new Object();
            assertSame(area, MemoryArea.getMemoryArea(made));
            area.setPortal(made);
            assertSame(made, area.getPortal());
            // flush returns false while the calling thread is still inside, and the portal
            // survives the call.
            assertFalse(area.flush());
        });
        assertNotNull(area.getPortal());
        assertTrue(area.memoryConsumed() > 0);
        // Once the thread has left, flush succeeds, drops the portal and brings memoryConsumed
        // back to 0.
        assertTrue(area.flush());
        assertNull(area.getPortal());
        assertEquals(0, area.memoryConsumed());
    }

    @Test
    void flushNeverReclaimsUnderAThreadThatEnters() throws InterruptedException {
        StorageArea area = new StorageArea(1 << 20);
        int[] reclaimedInside = new int[1];
        RealtimeThread user = new RealtimeThread(null, null, null, null, null, () -> {
            for (int round = 0; round < 20000; round++) {
                area.enter(() -> {
                    byte[] made = new byte[4096];
                    // Consumption below the 4096 bytes just allocated would mean a flush reclaimed
                    // the area during this entry, so the count must stay zero.
                    if (area.memoryConsumed() < made.length)
                        reclaimedInside[0]++;
                });
                // The spin leaves the flusher a window between entries, where a flush may
                // legitimately reclaim the area.
                for (int spin = 0; spin < 2000; spin++)
                    Thread.onSpinWait();
            }
        });
        Thread flusher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted())
                area.flush();
        });
        flusher.setDaemon(true);
        flusher.start();
        user.start();
        user.join();
        flusher.interrupt();
        assertEquals(0, reclaimedInside[0], "flush reclaimed the area while a thread was inside");
    }

    @Test
    void pinningScopeIsEnteredLikeAScope() throws Throwable {
        PinningScope scope = new PinningScope(4096);
        Throwable[] failure = new Throwable[1];
        RealtimeThread thread = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                scope.enter(() -> {
                    assertSame(scope, RealtimeThread.getCurrentMemoryArea());
                    assertSame(scope, MemoryArea.getMemoryArea(new Object()));
                    assertEquals(1, scope.getReferenceCount());
                });
                assertEquals(0, scope.getReferenceCount());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join(20000);
        assertFalse(thread.isAlive());
        if (failure[0] != null)
            throw failure[0];
    }
}
