/*
 * Keeps a singly linked list of unique async event handlers, reusing list elements through a
 * RecycleBin and calling associate or deAssociate on each handler as it enters or leaves the list.
 * Every method except the constructor is synchronized on the set. When a NoHeapRealtimeThread runs
 * removeContents, elements holding heap handlers go onto a deferred list instead of being
 * released; clearDeferredList, run later from a thread that is not a NoHeapRealtimeThread,
 * releases them. fireHandlers calls handle() on listed handlers, filtered by thread kind and the
 * heapOnly flag.
 */
package javax.realtime;

/**
 * A HandlerSet contains a set of handlers that are guaranteed to be
 * unique.  A handler can be added to any number of sets.
 */
class HandlerSet {

    /**
     * Recycles the HandlerElements of this set.
     */
    private RecycleBin bin;

    /**
     * A linked list of the HandlerElements of this set.
     */
    private HandlerElement listHead;

    /**
     * A linked list of HandlerElements with heap references that were
     * removed by a no-heap thread.  They are released later by
     * clearDeferredList().
     */
    private HandlerElement deferred;

    /**
     * The class the bin is recycling.
     */
    private Class elementClass;

    HandlerSet() {
        bin = new RecycleBin();
        listHead = null;
        deferred = null;
        elementClass = HandlerElement.class;
    }

    synchronized void addHandler(AsyncEventHandler handler) {
        if (handler == null)
            throw new IllegalArgumentException("handler argument is null");
        // A handler that is already present is ignored, which keeps the entries unique.
        if (handledBy(handler)) {
            return;
        }
        HandlerElement thisElement = null;
        // If the bin cannot supply an element, the stack trace is printed and the handler is
        // neither added nor associated.
        try {
            thisElement = (HandlerElement) bin.newInstance(elementClass);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        thisElement.setHandler(handler);
        // New elements go at the head, so the list holds handlers in reverse order of addition.
        thisElement.next = listHead;
        listHead = thisElement;

        handler.associate();
    }

    synchronized void removeHandler(AsyncEventHandler handler) {
        if (null == handler || null == listHead) {
            return;
        }
        boolean fromHeap = MemoryArea.getMemoryArea(handler) instanceof HeapMemory;

        if (listHead.match(handler, fromHeap)) {
            HandlerElement removed = listHead;
            listHead = listHead.next;
            removed.handler.deAssociate();

            bin.recycleObject(removed);
            return;
        }

        // prev stops just before the matching element, so unlinking takes one pointer change; if
        // nothing matches, prev.next ends up null and nothing is removed.
        HandlerElement prev = listHead;
        while ((prev.next != null)
        && ! prev.next.match(handler, fromHeap))
            prev = prev.next;

        if (prev.next != null) {
            HandlerElement removed = prev.next;
            prev.next = prev.next.next;

            removed.handler.deAssociate();

            removed.next = null;
            removed.handler = null;

            bin.recycleObject(removed);
        }
    }

    synchronized void setHandler(AsyncEventHandler handler) {

        // Valid only on an empty list. A null handler leaves the list empty; any other handler
        // becomes the only element.
        if (listHead != null) {
            throw new RuntimeException(
            "Logic error in HandlerSet.setHandler().  List not empty.");
        }
        HandlerElement element = null;

        if (null != handler) {
            try {
                element = (HandlerElement) bin.newInstance(elementClass);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            element.setHandler(handler);
            handler.associate();
            element.next = null;
        }
        listHead = element;
    }

    synchronized boolean isEmpty() {
        return listHead == null;
    }

    synchronized boolean removeContents() {
        HandlerElement element = listHead;
        boolean result = false;
        boolean isNHRT = Thread.currentThread() instanceof NoHeapRealtimeThread;

        // move elements that have heap references to the deferred list
        while (element != null) {
            // Only a NoHeapRealtimeThread defers heap-referencing elements. Deferred elements keep
            // their handler and association, and result becomes true. Example: list [heapA,
            // nonHeapB] cleared by such a thread gives deferred = [heapA], releases B and returns
            // true.
            if (isNHRT && element.heapReference) {
                HandlerElement next = element.next;
                element.next = deferred;
                deferred = element;
                result = true;
                element = next;
                continue;
            }

            HandlerElement next = element.next;
            element.handler.deAssociate();
            element.next = null;
            element.handler = null;
            // add the element to the recycle bin for reuse
            bin.recycleObject(element);
            element = next;
        }
        // The list is emptied even when elements were deferred, since deferred elements now live
        // only on the deferred list.
        listHead = null;

        return result;
    }

    synchronized void clearDeferredList() {
        // Releasing heap-referencing handlers is refused from a NoHeapRealtimeThread, which is why
        // removeContents deferred them.
        if (Thread.currentThread() instanceof NoHeapRealtimeThread) {
            throw new RuntimeException("HandlerSet.clearDeferredList()" + 
                                       " called from no-heap SO");
        }
                
        HandlerElement element = deferred;

        while (element != null) {
            HandlerElement next = element.next;
            element.handler.deAssociate();
            bin.recycleObject(element);
            element.next = null;
            element.handler = null;
            element = next;
        }
        deferred = null;
    }

    /**
     * @param handler the handler to look for
     * @return true if handler is in the handler set; false if it is null.
     */
    synchronized boolean handledBy(AsyncEventHandler handler) {
        if (null == handler)
            return false;

        HandlerElement element = listHead;
        boolean fromHeap = MemoryArea.getMemoryArea(handler) instanceof HeapMemory;

        while (element != null) {
            if (element.match(handler, fromHeap)) {
                return true;
            } else
                element = element.next;
        }
        return false;
    }

    synchronized RuntimeException fireHandlers(boolean heapOnly) {
        HandlerElement element = listHead;
        RuntimeException ret = null;
        while (element != null) {
            try {
                // A NoHeapRealtimeThread caller skips heap-referencing elements whatever heapOnly
                // says. Other callers handle only heap references when heapOnly is true, and every
                // element otherwise.
                if (Thread.currentThread()
                        instanceof NoHeapRealtimeThread) {
                    if (element.heapReference)
                        System.out.println("fireHandlers skip heap entry");
                    else {
                        System.out.println(
                                "fireHandlers handle non-heap entry" + element.handler);
                        element.handler.handle();
                    }
                } else if (heapOnly) {
                    if (element.heapReference)
                        element.handler.handle();
                } else
                    element.handler.handle();
            } catch (RuntimeException e) {
                // A RuntimeException from one handler does not stop the loop; only the last one
                // caught is returned, or null if none was thrown.
                ret = e;
            }
            element = element.next;
        }
        return ret;
    }

}
