/*
 * Static switches that turn reference checks on or off, either for the whole process or for the
 * calling thread only; each passes a boolean to a native setter.
 */
package com.obdeto;

final class VM
{

    /**
     * Bit flags, each a distinct power of two, so several can be combined with OR; nothing in this
     * class reads them.
     */
    public static final int RTDEBUGFLAG_TRACE_MEM_REGISTRATION= 1;
    public static final int RTDEBUGFLAG_TRACE_OBJ_CREATION    = 2;
    public static final int RTDEBUGFLAG_TRACE_REF_CHECKS      = 4;
    public static final int RTDEBUGFLAG_TRACE_OBJ_FINALIZATION= 8;
    public static final int RTDEBUGFLAG_TRACE_MA_ENTER        =16;
    public static final int RTDEBUGFLAG_TRACE_EXECUTE_IN_AREA =32;
    public static final int RTDEBUGFLAG_TRACE_MA_GC           =64;

    public static void enableGlobalReferenceChecks()
    {
        setGlobalRefChecks(true);
    }

    public static void disableGlobalReferenceChecks()
    {
        setGlobalRefChecks(false);
    }

    public static void enableReferenceChecks()
    {
        setCurrentThreadRefChecks(true);
    }

    public static void disableReferenceChecks()
    {
        setCurrentThreadRefChecks(false);
    }

    private static native void setGlobalRefChecks(boolean val);
    private static native void setCurrentThreadRefChecks(boolean val);

}
