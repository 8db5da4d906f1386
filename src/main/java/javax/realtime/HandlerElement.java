/*
 * Links one handler into a HandlerSet list and records whether that handler lives in heap memory.
 */
package javax.realtime;

/**
 * One element in a linked list of handlers.
 */
class HandlerElement {

    boolean heapReference;
    protected javax.realtime.AsyncEventHandler handler;
    protected HandlerElement next;


    boolean match(AsyncEventHandler other, boolean fromHeap) {
        if (fromHeap) {
            // Matching is by identity; when fromHeap is false, the element must also not be marked
            // as a heap reference.
            return (other == handler);
       } else {
            return  ! heapReference && (other == handler);
        }
    }

    void setHandler(AsyncEventHandler handler) {
        heapReference = MemoryArea.getMemoryArea(handler) instanceof javax.realtime.HeapMemory;
        this.handler = handler;
    }
}
