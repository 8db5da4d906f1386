package javax.realtime;

/**
 * Holds the type of one thread's entry in a parameter object's list of bound threads.
 */
class SchedulerElement {

    /**
     * The scheduler, execution environment and hash code of one bound thread. The linked form
     * that SchedulerRefRecycler keeps is the top-level SchedRefHolder.
     */
    static class SchedRefHolder {
        Scheduler sched;
        long execEnv;
        long hash;
    }
}
