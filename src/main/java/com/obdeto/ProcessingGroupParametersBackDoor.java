package com.obdeto;

import javax.realtime.ProcessingGroupParameters;
import javax.realtime.Schedulable;

/*****************************************************************************
 * 
 * Static class to hold glue to CNI native methods for processing group
 * parameters.
 * 
 ****************************************************************************/
 
class ProcessingGroupParametersBackDoor
{

    /**
     * Package-private native hooks that attach and detach a schedulable from a processing group;
     * isBinded queries the group's binding state.
     */
    static native void bind(ProcessingGroupParameters group,
                            Schedulable schedulable);

    static native void unbind(ProcessingGroupParameters group,
                              Schedulable schedulable);

    static native boolean isBinded(ProcessingGroupParameters group);

}
