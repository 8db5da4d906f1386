/*
 * Plain stand-in for the realtime JVM's native runtime: the allocation sampler. The served agent
 * java-allocation-instrumenter (loaded with -javaagent) calls it right after every allocation.
 */
package rtvm;

import com.google.monitoring.runtime.instrumentation.AllocationRecorder;
import com.google.monitoring.runtime.instrumentation.Sampler;

import java.lang.reflect.Field;

/**
 * Attributes each new object to the allocating thread's current memory area when that is not the
 * heap, and charges its size to that area (OutOfMemoryError past the area's size). The native
 * library registers it once the instrumenter is up.
 */
public final class AllocationSampler implements Sampler {

    /** Threads whose allocation context is not the heap; kept by the native library. */
    private static volatile int contexts;

    /** The instrumenter's per-thread guard; it stays set when a sampler throws. */
    private static final ThreadLocal<Boolean> recording = recordingFlag();

    private AllocationSampler() {
    }

    static void register() {
        AllocationRecorder.addSampler(new AllocationSampler());
    }

    public void sampleAllocation(int count, String desc, Object newObj, long size) {
        if (contexts != 0) {
            try {
                charge(newObj, size);
            } catch (OutOfMemoryError e) {
                recording.set(Boolean.FALSE);
                throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ThreadLocal<Boolean> recordingFlag() {
        try {
            Field f = AllocationRecorder.class.getDeclaredField("recordingAllocation");
            f.setAccessible(true);
            return (ThreadLocal<Boolean>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Tags obj with the current thread's area and charges size bytes to it. */
    private static native void charge(Object obj, long size);
}
