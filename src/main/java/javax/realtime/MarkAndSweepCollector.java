package javax.realtime;

/**
 * A mark-and-sweep collector whose preemption latency is estimated from
 * a measured memory copy speed.
 */
class MarkAndSweepCollector extends GarbageCollector {

    /**
     * Negative means not yet calibrated; the first call to usPerMeg runs calibrate.
     */
    static double msPerMByte = -1.0;
    static final long MEG = 1048576;

    // the fudge factor for scalar collections.
    static final double FUDGE_FACTOR = 140.0;

    private static final int SIZE = 16 * 1024; // 64K blocks (java ints)
    private static int[] work1 = new int[SIZE];
    private static int[] work2 = new int[SIZE];
    
    public RelativeTime getPreemptionLatency() {
	long totalMemory = Runtime.getRuntime().totalMemory();
	// Example: 64 MB total at 2 ms per MB gives 2000 us per MB. Times 140 that is 17,920,000 us,
	// or 17,920 ms after the next line.
	long us = (long) (totalMemory * usPerMeg() * FUDGE_FACTOR) / MEG;
	us = (us / 1000);
	// The added millisecond keeps the result positive even when calibration measured zero time.
	return new RelativeTime(us + 1, 0);
    }

    private static double usPerMeg() {
	if (msPerMByte < 0.0)
	    calibrate();
	return msPerMByte * 1000.0;
    }
    
    private static void calibrate() {
	// ignore the GC; try to just run raw scalar tests.
	long startTime = System.currentTimeMillis();
	for (int k = 0; k < 4096; k++) {
	    System.arraycopy(work1, 0, work2, 0, SIZE);
	    System.arraycopy(work2, 0, work1, 0, SIZE);
	}
	// 4096 rounds of two 64K copies move 512 MB in total.
	long totalTime = System.currentTimeMillis() - startTime;
	// Timing uses a millisecond clock, so copies finishing within one millisecond give 0.0.
	msPerMByte = totalTime / 512.0;
    }

 
}
