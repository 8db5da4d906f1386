package javax.realtime;

/**
 * Base of the garbage collectors.
 */
public abstract class GarbageCollector {
}
