package javax.realtime;

/**
 * A node of SchedulerRefRecycler's live and free lists.
 */
class SchedRefHolder extends SchedulerElement.SchedRefHolder {
    SchedRefHolder next;
}
