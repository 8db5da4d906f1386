package javax.realtime;

/**
 * One element in a linked list of handlers.
 */
class HandlerElement {

    boolean heapReference;
    protected javax.realtime.AsyncEventHandler handler;
    protected HandlerElement next;


    /**
     * A heap caller matches by identity alone. A non-heap caller only matches elements whose
     * handler is outside the heap.
     */
    boolean match(AsyncEventHandler ae1, boolean fromHeap) {
        if (fromHeap) {
            return (ae1 == handler);
       } else {
            return  ! heapReference && (ae1 == handler);
        }
    }

    void setHandler(AsyncEventHandler handler1) {
        // The heap flag is computed when the handler is set and is not refreshed afterwards.
        heapReference = MemoryArea.getMemoryArea(handler1) instanceof javax.realtime.HeapMemory;
        handler = handler1;
    }
}
