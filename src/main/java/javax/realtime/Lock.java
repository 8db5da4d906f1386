package javax.realtime;

/**
 * Plain monitor on which a realtime thread waits for arrivals; it is given the
 * PriorityInheritance policy when the thread is built.
 */
class Lock {
}
