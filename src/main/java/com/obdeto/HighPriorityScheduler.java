/*
 * A singleton scheduler whose 13 priorities sit just above PriorityScheduler.MAX_PRIORITY. Every
 * feasibility query and change is accepted, and firing is handed to PriorityScheduler. Building
 * the singleton compares the top priority, less ten, with the platform's native maximum and only
 * warns if the platform falls short.
 */
package com.obdeto;

import javax.realtime.MemoryParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.ReleaseParameters;
import javax.realtime.Schedulable;
import javax.realtime.Scheduler;
import javax.realtime.SchedulingParameters;

public class HighPriorityScheduler extends Scheduler
{

    /**
     * Example: if PriorityScheduler.MAX_PRIORITY were 38, this range would run from 39 through 51.
     */
    public static final int MIN_PRIORITY = PriorityScheduler.MAX_PRIORITY + 1;
    public static final int MAX_PRIORITY = MIN_PRIORITY + 12;

    private String policyName=new String("High Fixed Priority Scheduler");
    /**
     * Created during class initialization, so the headroom warning prints at most once, when the
     * class is first used.
     */
    private static HighPriorityScheduler singleton=new HighPriorityScheduler();

    private HighPriorityScheduler()
    {
        // Warn if there is not enough headroom for the system threads.
        // Last 10 priorities are reserved for system activity.
        if((MAX_PRIORITY - 10)> GetMaxPriority()){
            // With the example range, the native maximum must be at least 41; a lower one prints
            // both lines and construction still completes.
            System.err.println("Insufficient headroom for system threads.  Max supported FIFO priority is "
                               + GetMaxPriority() + ". We need " + (MAX_PRIORITY - 10));
            System.err.println("Continuing execution, but expect delays for high-priority threads.");
        }
    }

    public static HighPriorityScheduler instance(){return singleton;}

    public int getMaxPriority(){ return MAX_PRIORITY; }

    public int getMinPriority(){ return MIN_PRIORITY; }

    /**
     * Each feasibility method here returns true without recording the schedulable, so admission is
     * never refused.
     */
    protected boolean addToFeasibility(Schedulable schedulable)
    { return true; }

    public String getPolicyName(){ return policyName; }

    public boolean isFeasible(){ return true; }

    public boolean removeFromFeasibility(Schedulable schedulable)
    { return true; }

    public void fireSchedulable(Schedulable schedulable)
    { PriorityScheduler.instance().fireSchedulable(schedulable); }

    public boolean setIfFeasible(Schedulable schedulable,
                                    SchedulingParameters schedulingParameters,
                                    ReleaseParameters releaseParameters,
                                    MemoryParameters memoryParameters,
                                    ProcessingGroupParameters group)
    { return true; }

    public boolean setIfFeasible(Schedulable schedulable,
                                    ReleaseParameters releaseParameters,
                                    MemoryParameters memoryParameters,
                                    ProcessingGroupParameters group)
    { return true; }

    public boolean setIfFeasible(Schedulable schedulable,
                                    ReleaseParameters releaseParameters,
                                    MemoryParameters memoryParameters)
    { return true; }


    private static native int GetMaxPriority();
    private static native int GetMinPriority();
}
