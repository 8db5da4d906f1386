package javax.realtime;

import com.obdeto.PinningScope;

/**
 * Static glue to the natives that push and pop the calling thread's memory-area stack. The
 * scoped forms receive the scope's reference count: before the increment on a push, after the
 * decrement on a pop.
 */
class RealtimeThreadCNI
{
	static native void pushMemoryArea(MemoryArea ma);
	static native void popMemoryArea();
	static native void pushScopedMemoryArea(MemoryArea ma, int referenceCount);
	static native void popScopedMemoryArea(int referenceCount);
	static native void pushPinningScope(PinningScope ps, int referenceCount);
	static native void popPinningScope(int referenceCount);
}
