/*
 * Realtime thread whose construction and reconfiguration refuse anything allocated in heap memory.
 * The public constructors chain to one package constructor, which lets the base class store the
 * arguments first. It then checks the memory area's kind and that the thread, its logic and every
 * stored parameter object lie outside the heap. Each public setter runs checkHeap on its arguments
 * before delegating, so a rejected call throws before the base class changes anything. Deadline
 * misses whose handler lives in the heap are routed through a HeapHelper installed on the deadline
 * event.
 */
package javax.realtime;

public class NoHeapRealtimeThread extends RealtimeThread {

    /**
     * Event handler put on the thread's deadline event in place of a heap-allocated miss handler,
     * so the event holds this helper rather than the heap object; it keeps the owning thread to
     * reach the release parameters when fired.
     */
    static class HeapHelper extends AsyncEventHandler {
        private final NoHeapRealtimeThread owner;
        
        HeapHelper (NoHeapRealtimeThread owner) {
            // The handler needs to always have the max priority possible.
            super (PriorityScheduler.getMaxHeapPriorityParameters(),
                    NoDeadlineParams.instance(), 
                    null,
                    null, 
                    null, 
                    null);
            this.owner = owner;
        }
        
        @Override
        public void handleAsyncEvent() {
            // Releases the current miss handler on every firing, so a handler changed in the
            // release parameters applies at the next miss; the helper stays on the event.
            owner.releaseParameters.getDeadlineMissHandler().handle();
        }
    }

    /**
     * Created only when the release parameters stored at construction are PeriodicParameters;
     * otherwise it stays null.
     */
    private HeapHelper heapHelper;

    public NoHeapRealtimeThread(SchedulingParameters scheduling,
                                MemoryArea memory)
    throws IllegalArgumentException {
        // Passes null release parameters.
        this(scheduling, null, memory);
    }

    public NoHeapRealtimeThread(SchedulingParameters scheduling,
                                ReleaseParameters release,
                                MemoryArea memory)
    throws IllegalArgumentException {
        // Leaves memory parameters, group and logic null.
        this(scheduling, release, null, memory, null, null);
    }

    public NoHeapRealtimeThread(SchedulingParameters scheduling,
                                ReleaseParameters release,
                                MemoryParameters memory,
                                MemoryArea area,
                                ProcessingGroupParameters group,
                                Runnable logic)
    throws IllegalArgumentException {
        // Not a daemon and not serving an async event handler.
        this(scheduling, release, memory, area, group, logic, false, false);
    }

    @Override
    public void start() {
        super.start();
    }

    NoHeapRealtimeThread(SchedulingParameters scheduling,
                         ReleaseParameters release,
                         MemoryParameters memory,
                         MemoryArea area,
                         ProcessingGroupParameters group,
                         Runnable logic,
                         boolean daemon,
                         boolean thisThreadServesAnAEH)
    throws IllegalArgumentException {

        // The base constructor runs first, so every check below inspects the values as the base
        // class stored them, and a failure throws only after that construction.
        super (scheduling, release, memory, area, group, logic, daemon, thisThreadServesAnAEH);
        // Only scoped, immortal and immortal physical areas are allowed; a null area or a
        // HeapMemory fails here.
        if (area == null ||
            !(area instanceof ScopedMemory ||
              area instanceof ImmortalMemory ||
              area instanceof ImmortalPhysicalMemory)) {
            throw new IllegalArgumentException ("Illegal MemoryArea Passed: " + area);
        }
        // The area object itself must also not be allocated in the heap, even when its kind is
        // allowed.
        if (MemoryArea.getMemoryArea(area) == HeapMemory.instance()) {
            throw new IllegalArgumentException("Illegal MemoryArea Passed (allocated on heap)");
        }
        checkParamsForHeap ();

        // releaseParameters is read as the base class stored it, so a helper exists only for
        // periodic release.
        if (releaseParameters instanceof PeriodicParameters) {
            heapHelper = new HeapHelper (this);
        }
    }

    // Helper for constructors
    private void checkParamsForHeap () {
        // Checks the thread object, then its logic, memory area, memory, processing group, release
        // and scheduling parameters, each read back through the getters; the thread itself must
        // never be in the heap, while null values are skipped.
        Object current = null;
        HeapMemory heap = HeapMemory.instance();

        if (heap.equals(MemoryArea.getMemoryArea(this))) {
            throw new IllegalArgumentException("Tried creating an NHRTT which was allocated in heap");
        }
        if (logic != null && heap.equals(MemoryArea.getMemoryArea(logic))) {
            throw new IllegalArgumentException("Tried creating an NHRTT whose Runnable was allocated in heap");
        }
        if ((current = getMemoryArea()) != null && heap.equals(MemoryArea.getMemoryArea(current))) {
            throw new IllegalArgumentException("Tried creating an NHRTT with MemoryArea allocated in heap");
        }
        if ((current = getMemoryParameters()) != null && heap.equals(MemoryArea.getMemoryArea(current))) {
            throw new IllegalArgumentException("Tried creating an NHRTT with MemoryParameters allocated in heap");
        }
        if ((current = getProcessingGroupParameters()) != null && heap.equals(MemoryArea.getMemoryArea(current))) {
            throw new IllegalArgumentException("Tried creating an NHRTT with ProcessingGroupParameters allocated in heap");
        }
        if ((current = getReleaseParameters()) != null && heap.equals(MemoryArea.getMemoryArea(current))) {
            throw new IllegalArgumentException("Tried creating an NHRTT with ReleaseParameters allocated in heap");
        }
        if ((current = getSchedulingParameters()) != null && heap.equals(MemoryArea.getMemoryArea(current))) {
            throw new IllegalArgumentException("Tried creating an NHRTT with SchedulingParameters allocated in heap");
        }
    }

    private void checkHeap (Object obj) {
        checkHeap (obj, "NHRTT cannot reference heap object - " + obj);
    }

    /**
     * Null passes; only an object the runtime reports as in the heap throws
     * IllegalArgumentException with the given message.
     */
    private void checkHeap (Object obj, String message) {
        if (obj != null && HeapMemory.instance().equals(MemoryArea.getMemoryArea(obj))) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Each checked setter tests every argument before delegating, so a heap-allocated argument
     * throws and leaves the thread's parameters as they were.
     */
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory) {
        checkHeap (release);
        checkHeap (memory);
        return super.setIfFeasible(release, memory);
    }

    public boolean setIfFeasible(ReleaseParameters release,
                                 MemoryParameters memory,
                                 ProcessingGroupParameters group) {
        checkHeap (release);
        checkHeap (memory);
        checkHeap (group);
        return super.setIfFeasible(release, memory, group);
    }

    public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
        checkHeap (release);
        return super.setReleaseParametersIfFeasible(release);
    }

    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group) {
        checkHeap (group);
        return super.setProcessingGroupParametersIfFeasible(group);
    }

    public boolean setIfFeasible( ReleaseParameters release,
                                  ProcessingGroupParameters group){
        checkHeap (release);
        checkHeap (group);
        return super.setIfFeasible(release, group);
    }

    public boolean setIfFeasible( SchedulingParameters scheduling,
                                  ReleaseParameters release,
                                  MemoryParameters memory){
        checkHeap(scheduling);
        checkHeap (release);
        checkHeap (memory);
        return super.setIfFeasible(scheduling, release, memory);
    }

    public boolean setIfFeasible( SchedulingParameters scheduling,
                                  ReleaseParameters release,
                                  MemoryParameters memory,
                                  ProcessingGroupParameters group){
        checkHeap(scheduling);
        checkHeap (release);
        checkHeap (memory);
        checkHeap (group);
        return super.setIfFeasible(scheduling, release, memory, group);
    }

    public boolean setMemoryParametersIfFeasible(MemoryParameters memory) {
        checkHeap (memory);
        return super.setMemoryParametersIfFeasible(memory);
    }

    public void setMemoryParameters(MemoryParameters memory) {
        checkHeap (memory);
        super.setMemoryParameters(memory);
    }

    public void setReleaseParameters(ReleaseParameters release) {
        checkHeap (release);
        super.setReleaseParameters(release);
    }

    public void setScheduler(Scheduler scheduler,
                             SchedulingParameters scheduling,
                             ReleaseParameters release,
                             MemoryParameters memory,
                             ProcessingGroupParameters group) {
        // The scheduler object itself is checked too, not only the parameters.
        checkHeap (scheduler);
        checkHeap (scheduling);
        checkHeap (release);
        checkHeap (memory);
        checkHeap (group);
        super.setScheduler(scheduler, scheduling, release, memory, group);
    }

    public void setScheduler(Scheduler scheduler) {
        checkHeap (scheduler);
        super.setScheduler(scheduler);
    }
    public void setSchedulingParameters(SchedulingParameters scheduling) {
        checkHeap(scheduling);
        super.setSchedulingParameters(scheduling);
    }

    public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
        checkHeap(scheduling);
        return super.setSchedulingParametersIfFeasible(scheduling);
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters group) {
        checkHeap (group);
        super.setProcessingGroupParameters (group);
    }

    // This needs to be overridden as we have to use the HeapHelper object
    // to foil an attempt to put in a deadline miss handler allocated in
    // the heap.
    @Override
    void updateMissHandlerFromReleaseParameters () {
        // We have to use the deadline miss helper instead of installing the
        // handler directly
        if (releaseParameters.hasHeapMissHandler()) {
            // Nothing is reinstalled while the handler hash matches the one recorded at the last
            // install, so repeated updates with the same handler do nothing.
            if (releaseParameters.getMissHandlerHash() != installedMissHandlerHash) {
                // A heap miss handler cannot be routed without a deadline event, so this case
                // throws rather than being skipped.
                if (deadlineEvent == null) {
                    throw new RuntimeException ("deadlineEvent unexpectedly null");
                }
                // The helper, not the heap handler, is what the event holds; the flag and hash
                // recorded next let the hash test above skip later identical updates.
                deadlineEvent.setHandler(heapHelper);
                hasMissHandler = releaseParameters.hasMissHandler();
                installedMissHandlerHash = releaseParameters.getMissHandlerHash();
            }
        } else {
            // Handlers outside the heap take the base class path unchanged.
            super.updateMissHandlerFromReleaseParameters();
        }
    }

    // Forwards the threshold to the scheduler's no-heap setting.
    @Override
    void updateThresholdPriority(int priority) {
        // Any other scheduler gets nothing, so the call has no effect for it.
        if (scheduler instanceof PriorityScheduler) {
            ((PriorityScheduler) scheduler).updateNoHeapSOThreshold(priority);
        }
    }

}
