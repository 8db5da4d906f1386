package javax.realtime;

/**
 * This class is a <code>AsynchronouslyInterruptedException</code> that fires upon
 * timeout.
 * <p>
 * See <code>AsynchronouslyInterruptedException</code>
 * for more information.
 */
public class Timed extends AsynchronouslyInterruptedException {

  /** 
   * Stores the target to time out from the constructor.
   */
  Timed target;

  /**
   * Timer to fire at the timeout value defined at construction.
   */
  private OneShotTimer fireTimer;

  /**
   * The absolute time used for setting times in general.
   */
  private AbsoluteTime aTimeout = new AbsoluteTime();

  private RelativeTime rTimeout = new RelativeTime();

  private RationalTime raTimeout = new RationalTime(1);

  private HighResolutionTime timeout = null;

  private void setTimeout(HighResolutionTime time) {
     // RationalTime is tested before RelativeTime because it is a subclass of it. Anything else,
     // an AbsoluteTime included, is copied as absolute.
     if (time instanceof RationalTime) {
	raTimeout.set(time);
	timeout = raTimeout;
     } else if (time instanceof RelativeTime) {
	rTimeout.set(time);
	timeout = rTimeout;
     } else {
	aTimeout.set(time);
	timeout = aTimeout;
     }
  }

  /**
   * Constructs a <code>Timed</code> object with the specified
   * <code>timeout</code>.  This object will handle calling 
   * <code>fire()</code> when the <code>timeout</code> elapses before this
   * <code>AsynchronouslyInterruptedException</code> completes.  
   *
   * @param time the time to interrupt the argument <code>Interruptible</code> 
   *        by calling <code>fire()</code>.
   *
   * @throws IllegalArgumentException if <code>timeout</code> is null.
   */
  public Timed(final HighResolutionTime time) 
         throws IllegalArgumentException {
    super();
    if (time == null) {
      throw new IllegalArgumentException("HighResolutionTime is null");
    }

    setTimeout(time);

    // The timer body calls target.fire(), not fire(): inside the anonymous OneShotTimer an
    // unqualified fire() resolves to Timer.fire(), which always throws
    // UnsupportedOperationException.
    target = this;

    // One-shot timer that fires the target when the timeout elapses.
    fireTimer = new OneShotTimer(time, null) {
      Throwable internalFire() {
        target.fire();
        return null;
      }
    };

    // Must come before any start, which otherwise makes this throw RuntimeException.
    fireTimer.lockAsScopeDaemon(true);
  }

  /**
   * Resets the time before the timer fires to elapse.
   * @param time the time to be set before the timer fires to elapse.
   */
  public void resetTime(final HighResolutionTime time) {
    // A null time is ignored and the previous timeout stays.
    if (time != null) {
      setTimeout(time);
    }
  }

/**
 * Overload <code>callRun</code> to let the timer fire <code>fire()</code>
 * when <code>timeout</code> elapses before execution of
 * <code>run</code> of this <code>Interruptible</code> completes.
 */
  void callRun(final Interruptible logic) 
    throws AsynchronouslyInterruptedException {
    // The timeout is read only here, so a resetTime takes effect on the next callRun.
    fireTimer.reschedule(timeout);
    fireTimer.start();

    // Stopped even when the logic throws, so the timer is not left running and the next call can
    // start it again.
    try {
      super.callRun(logic);
    } finally {
      fireTimer.stop();
    }
  }

}
