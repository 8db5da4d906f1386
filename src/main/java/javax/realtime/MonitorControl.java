/*
 * Chooses how object monitors treat priority, either priority inheritance (code PI) or priority
 * ceiling emulation (code PCP), as the system default or for one object. Both setters accept only
 * a policy allocated in immortal memory that is the PriorityInheritance singleton or a known
 * PriorityCeilingEmulation instance, and pass its code and ceiling to native code. The default is
 * cached in defaultMonitorControl and is priority inheritance until set.
 */
package javax.realtime;

public abstract class MonitorControl {
    static final int PI = 1;
    static final int PCP = 2;

    /**
     * Null until first read or set; getMonitorControl then fills it with the priority inheritance
     * instance.
     */
    static MonitorControl defaultMonitorControl = null;
    
    static native int setMonitorControl0 (Object object, int type, int arg);
    
    static native void setMonitorControl1 (int type, int arg);
    
    static native Object getMonitorControl0 (Object object);

    static native Object getMonitorControl1 ();
    
    /** Look up an object's monitor type. */
    public static MonitorControl getMonitorControl(Object monitor) {
        return (MonitorControl)getMonitorControl0(monitor);
    }

    /** Look up the default monitor type. */
    public static MonitorControl getMonitorControl() {
        if (defaultMonitorControl == null) {
            defaultMonitorControl = PriorityInheritance.instance();
        }
        return defaultMonitorControl;
    }

    protected MonitorControl() {
        // protect construction
    }

    /** Sets the default monitor control policy and returns the previous one. */
    public static MonitorControl setMonitorControl(MonitorControl policy) {
        MonitorControl result;
        
        // A null policy changes nothing and just returns the current default.
        if (policy == null) {
            return getMonitorControl();
        }

        // The memory check precedes the type check, so an unsupported policy held in heap memory
        // gets IllegalArgumentException, not UnsupportedOperationException.
        if (MemoryArea.getMemoryArea(policy) != ImmortalMemory.instance()) {
            throw new IllegalArgumentException("Monitor control objects must be in immortal memory.");
        }

        // Reading the old default here also performs its lazy initialization before it is
        // replaced.
        result = getMonitorControl();
        
        if (PriorityCeilingEmulation.isKnownInstance(policy)) {
            // The default setting passes the policy's default ceiling, whereas the per-object
            // setter passes getCeiling.
            setMonitorControl1(PCP, ((PriorityCeilingEmulation)policy).getDefaultCeiling());
        } else if (policy == PriorityInheritance.instance()) {
            setMonitorControl1(PI, 0);
        } else {
            throw new UnsupportedOperationException("Unsupported monitor control class");
        }
        // The cache changes only after the native call; an unsupported policy throws first and
        // leaves it as it was.
        defaultMonitorControl = policy;
        return result;
    }

    
    
    /** Sets the monitor control policy of one object and returns its previous one. */
    public static MonitorControl setMonitorControl(Object monitor, MonitorControl policy) {
        MonitorControl result;

        if (monitor == null) {
            throw new IllegalArgumentException("Object is null");
        }

        // The previous policy is read from native code before any change, so a null policy just
        // returns it.
        result = (MonitorControl)getMonitorControl0(monitor);
        
        if (policy == null) {
            return result;
        }

        if (MemoryArea.getMemoryArea(policy) != ImmortalMemory.instance()) {
            throw new IllegalArgumentException("Monitor control objects must be in immortal memory.");
        }

        if (PriorityCeilingEmulation.isKnownInstance(policy)) {
            setMonitorControl0(monitor, PCP, ((PriorityCeilingEmulation)policy).getCeiling());
        } else if (policy == PriorityInheritance.instance()) {
            setMonitorControl0(monitor, PI, 0);
        } else {
            throw new UnsupportedOperationException("Unsupported monitor control class");
        }
        
        return result;
    }
}
