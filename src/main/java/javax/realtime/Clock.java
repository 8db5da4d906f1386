package javax.realtime;

/**
 * <p>One realtime clock and a set of clocks 
 * that provide access to time.
 *
 */
public abstract class Clock {
    /**
     * Created once when the class loads. getRealtimeClock() always returns this same instance,
     * typed as Clock.
     */
    private static RealtimeClock realtimeClock = new RealtimeClock();

    /**
     * Return the RealtimeClock held in a static variable private
     * to the Clock class.
     */
    public static javax.realtime.Clock getRealtimeClock()
    {
        return realtimeClock;
    }
    
    /**
     * Returns the resolution of the clock.
     * @return the resolution of the clock as a duration.
     */
    public abstract javax.realtime.RelativeTime getResolution();
    

    /**
     * Returns a time for the current wall clock time.
     * @return a newly allocated time for now.
     */
    public abstract javax.realtime.AbsoluteTime getTime();


    /**
     * Returns a time for the current wall clock time,
     * copies it into the dest variable, and returns a
     * reference to it.
     * @return the time argument or a newly allocated time if dest == null.
     */
    public abstract javax.realtime.AbsoluteTime getTime(AbsoluteTime dest);        
        
    /**
     * Sets the resolution of the clock.
     * @param res the new resolution
     */
    public abstract void setResolution(RelativeTime res);

    /**
     * Return the offset of this clock's epoch.
     * @return the offset of this clock's epoch
     */
     public abstract javax.realtime.RelativeTime getEpochOffset()
                throws UnsupportedOperationException;
}
