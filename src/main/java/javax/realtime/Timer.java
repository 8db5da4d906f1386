package javax.realtime;

/**
 * <code>Timer</code> is an abstract class for creating timed events
 * which trigger associated
 * <code>AsyncEventHandler</code>s.
 * <code>Timer</code> is a <code>AsyncEvent</code> that occurs at a specific time.
 * <p>
 * A <code>Timer</code> can be enabled.
 * See <code>enable()</code>
 * <p>
 * A <code>Timer</code> can be disabled.
 * See <code>disable()</code>
 * <p>
 * A <code>Timer</code> can be stopped.
 * See <code>stop()</code>
 * <p>
 * A <code>Timer</code> can be given a new fire time.
 * See <code>reschedule()</code>
 */
public abstract class Timer extends AsyncEvent {
  /**
   * Handle to the native timer.
   */
  int jtimerNativeData = 0;

  /**
   * Base for relative fire times: startTime 2 s plus relfireTime 500 ms reports a fire time of 2.5
   * s.
   */
  AbsoluteTime startTime = new AbsoluteTime();


  /**
   * The clock that the timer works with.
   * Initialized through the constructor.
   */
  Clock clock;

  /**
   * Non-API variable, true once a one-shot timer has fired.
   */
  boolean hasFired = false;

  /**
   * When true, <code>start</code> does not make the
   * dispatcher an execution context.
   */
  private boolean lockedSd = false;

  /**
   * true if start() has been called.
   */
  private boolean started = false;

  /**
   *  true if initialized with an absolute time,
   *  false, otherwise.
   */
  boolean isAbsolute = false;

  /**
   * The absolute initial firing time.
   */
  AbsoluteTime absfireTime = new AbsoluteTime();

  /**
   * The relative firing start time.
   */
  RelativeTime relfireTime = new RelativeTime();

  /**
   * Non-API variable, false once the timer has been destroyed.
   */
  private boolean isAlive = false;

  /**
   * The enabled state of the timer.
   */
  private boolean isEnabled = true;

  /**
   * true while the timer is running.
   */
  boolean isRunning = false;

  /**
   * Used to lock out concurrent access to the timer state.
   */
  Object lock = new Object();

  /**
   * Construct a new <code>Timer</code> object
   * that fires according to
   * <code>start</code>.
   *
   * @param start The time at which the first timer is to fire
   *        relative to the epoch of <code>clock</code>.
   *        A null value causes the timer
   *        to use a <code>RelativeTime</code> of zero.
   *        An <code>AbsoluteTime</code> makes the firing time
   *        absolute, any other time makes it relative.
   * @param clock The clock on whose timebase the timer operates.
   *        A null value is accepted and the timer will operate in the
   *        <code>RealtimeClock</code> timebase.
   * @param handler As specified by <code>AsyncEvent</code>
   *
   * @throws IllegalArgumentException if <code>start</code> is 
   *        a relative time of a negative value.
   */
  protected Timer(final HighResolutionTime start, final
                  Clock clock,
                  final AsyncEventHandler handler) {


    boolean dispMemoryIsHeap = false;

    // A null start is treated as a relative time of zero. Only relative starts are checked for
    // negative values; absolute ones are accepted as given.
    if (start == null) {
      isAbsolute = false;
      relfireTime.set(0, 0);
    }
    else if (start instanceof AbsoluteTime) {
      isAbsolute = true;
      absfireTime.set(start);
    }
    else { // (start instanceof RelativeTime)
      isAbsolute = false;
      relfireTime.set(start);

      if (relfireTime.getMilliseconds() < 0 ||
          relfireTime.getNanoseconds() < 0) {
        throw new IllegalArgumentException("negative relative start time");
      }
    }

    if (clock != null) {
      this.clock = clock;
    }
    else {
      this.clock = Clock.getRealtimeClock();
    }

    if (handler != null) {
      internalAddHandler(handler);
    }

    // Get the dispatcher native ID if it exists
    MemoryArea memArea = MemoryArea.getMemoryArea(this);
    if (memArea instanceof HeapMemory) {
      dispMemoryIsHeap = true;
    }
    // The native layer gets the dispatcher ID and whether this object lives in heap memory. A zero
    // handle means creation failed.
    jtimerNativeData = newTimer(getEventDispatcherID(), dispMemoryIsHeap);
    if (jtimerNativeData == 0) {
      throw new ResourceLimitError("unable to create new timer");
    }
    // Set last, so finalize does not try to destroy a timer whose native handle was never created.
    isAlive = true;
  }


  void lockAsScopeDaemon(final boolean locked) {
    if (started) {
      throw new RuntimeException("Timer.lockAsScopeDaemon() must be called " +
                                 "before the Timer is started");
    }

    lockedSd = locked;
  }

  public void start() {
  }

  public void start(final boolean disabled) {
    started = true;

    if (!lockedSd) {
      makeDispatcherBeExContext(true);
    }
  }

  /**
   * Stops a timer.
   * The timer stays alive so that other operations such as enable can
   * re-start the timer.
   *
   * @return false if the timer was not running, otherwise the enabled
   *         state of the <code>Timer</code> when it was stopped.
   */
  public boolean stop() {
    synchronized(lock) {
      checkAlive();

      if (!isRunning) {
        return false;
      }

      int rv;

      // Stop the timer
      rv = setTimer(jtimerNativeData, false, 0, 0, 0, 0);
      if (rv == 0) {
        throw new RuntimeException("internal timer error");
      }

      // Flush the timer
      rv = flushTimer(jtimerNativeData);
      if (rv == 0) {
        throw new RuntimeException("internal timer error");
      }

      setIsRunning(false);

      // This is the enabled state at the moment of stopping, so a running but disabled timer
      // returns false.
      return isEnabled;
    }
  }

 /**
  * Changes the fire time of this <code>Timer</code> to <code>time</code>.
  * If the <code>Timer</code> is running and has not fired, it is
  * stopped and started again with the new fire time.
  *
  * @param time The new fire time.
  *        If null, then the <code>Timer</code> is not changed.
  *        An <code>AbsoluteTime</code> makes the fire time absolute,
  *        any other time makes it relative.
  */
  public void reschedule(final HighResolutionTime time) {
    synchronized(lock) {
      checkAlive();

      if (time == null) {
        return;
      }

      // The new time is stored even when the timer is stopped or has fired, so a later start uses
      // it.
      if (time instanceof AbsoluteTime) {
        isAbsolute = true;
        absfireTime.set(time);
      } else {
        isAbsolute = false;
        relfireTime.set(time);
      }

      // If timer is stopped, or in the process of firing, then do not reschedule
      if (!isRunning || hasFired) {
        return;
      }

      // Stop the timer
      int rv = setTimer(jtimerNativeData, false, 0, 0, 0, 0);
      if (rv == 0) {
        throw new RuntimeException("internal timer error");
      }

      // Flush the timer
      rv = flushTimer(jtimerNativeData);
      if (rv == 0) {
        throw new RuntimeException("internal timer error");
      }

      if (isRunning && !hasFired) {
        // If the timer is still running then start it 
        // using new tick values.
        startInternal();
      }

    }
  } // reschedule method

  // Rescheudule the timer for the next interval
  void rescheduleInternal(final boolean sleep, final boolean execute) {
  }


  void startInternal() {
    // Need this to be overridden in cases where this method is used.
  }


  abstract void tick();


  public void enable() {
    setEnabled(true);
  }

  public void disable() {
    setEnabled(false);
  }

  void setEnabled(boolean en) {
    checkAlive();
    isEnabled = en;
  }

  boolean isEnabled() {
    return isEnabled;
  }


  /**
   * Gets a reference to the clock associated with this Timer.
   *
   * @return the clock associated with this Timer
   */
  public Clock getClock() {
    checkAlive();
    return clock;
  }


  /**
   * Sets <code>dest</code> to the absolute time of when the next timer
   * activation is to occur.
   *
   * @param dest the destination AbsoluteTime to set equal to the fire
   *        time of this Timer.  If <code>dest</code> is null, a new
   *        AbsoluteTime object is created.
   *
   * @return dest with the next fire time of this Timer.
   *
   * @throws IllegalStateException if the method is called while the timer is stopped.
   */
  public AbsoluteTime getFireTime(AbsoluteTime dest) {
    synchronized(lock) {
      checkAlive();
      if (isRunning) {
        if(isAbsolute) {
          if (dest == null) {
            dest = new AbsoluteTime();
          } 
          dest.set(absfireTime);
        } else {
          if (dest == null) {
            dest = new AbsoluteTime();
          }
          startTime.add(relfireTime, dest);
        }
        return dest;
      } else {
        throw new IllegalStateException(
          "Cannot get fire time until the timer is started.");
      }
    }
  }


  /**
   * This internal function does not call
   * the checkAlive() function.
   * Sets <code>dest</code> to the last fire time of this Timer.
   *
   * @param dest the destination AbsoluteTime to set.
   *
   * @return dest with the last fire time of this Timer
   *
   * @throws IllegalArgumentException if <code>dest</code> is null.
   * @throws IllegalStateException if this timer has never been started.
   */
  AbsoluteTime getLastFireTime(AbsoluteTime dest) {
    if (dest == null) {
      throw new IllegalArgumentException("Null destination");
    }
    // Requires only that the timer was ever started, not that it is running, and takes no lock.
    if (!started) {
      throw new IllegalStateException("Timer has not been started");
    }

    if (isAbsolute) {
      dest.set(absfireTime);
    } else {
      startTime.add(relfireTime, dest);
    }

    return dest;
  }


  /**
   * Gets a copy of the fire time of this Timer, absolute or
   * relative depending on how the timer was set.
   *
   * @return a copy of the fire time of this Timer
   */
  HighResolutionTime getFireTimeValue() {
    synchronized(lock) {
      if (isAbsolute) {
        // Returns a clone, so callers cannot change the stored fire time.
        return (HighResolutionTime)absfireTime.clone();
      } else {
        return (HighResolutionTime)relfireTime.clone();
      }
    }
  }

  /**
   * Gets the next activation time of this Timer.
   *
   * @return the absolute time of the next timer activation
   */
  public AbsoluteTime getFireTime() {
    checkAlive();

    // Passing null makes getFireTime allocate a new AbsoluteTime.
    return getFireTime(null);
  }

  void checkAlive() {
    if (!isAlive) {
      throw new IllegalStateException("illegal operation, timer destroyed");
    }
  }


  /**
   * Stops this timer, frees its native resources and shuts down
   * the event.
   * A <code>Timer</code> cannot be used after this method is called.
   * An attempt to do so results in an
   * <code>IllegalStateException</code> being thrown.
   */
  public void destroy() {
    synchronized(lock) {
      checkAlive();

      // Re-entering the same monitor is allowed in Java. On a stopped timer stop returns false and
      // freeing goes on.
      stop();

      int rv = freeTimer(jtimerNativeData);

      if (rv == 0) {
        throw new RuntimeException("internal timer error");
      }

      // isAlive is cleared only after the native free and event shutdown succeed. A failure leaves
      // the timer alive.
      super.shutdown();
      isAlive = false;
    }
  }

  /**
   * Determine if this <code>Timer</code> object is running and enabled.
   *
   * @return true if this <code>Timer</code> is running and enabled.
   */
   public boolean isRunning() {
     checkAlive();
     // Combines both flags: a running but disabled timer reports false.
     return (isRunning && isEnabled);
   }


   /**
    *
    * Used internally to set the value of the <code>isRunning</code>
    * variable in synchronized blocks, such as in <code>stop()</code>.
    */
   void setIsRunning(boolean running) {
     isRunning = running;
   }


  /**
   * This operation is illegal, since Timer objects are
   * bound at construction on this platform.
   *
   * @see AsyncEventHandler
   */
  public void bindTo(String happening) {
    throw new UnsupportedOperationException(
      "bindTo in timer instances should not be used");
  }


  /**
   * This operation is illegal, since Timer objects are
   * fired on this platform at the timer firing times.
   *
   * @see AsyncEventHandler
   */
  public void fire() {
    throw new UnsupportedOperationException(
      "fire() in timer instances should not be used");
  }


  void shutdown() {
    synchronized(lock) {
      // Only a live timer is destroyed, so calling this after destroy, or again from finalize,
      // does nothing.
      if (isAlive) {
        destroy();
      }
    }
  }


  /**
   * This finalize method destroys the timer if it is still alive.
   */
  protected void finalize()
    throws Throwable {
    // A started timer still alive here was never destroyed. The warning is printed and the timer
    // is then destroyed below.
    if(isAlive && started) {
      System.err.println("finalize called on a timer that has been started " +
                       "and not destroyed.");
      System.err.println( "The AE's dispatcher threads are "
                          + dispatcherState());
    }

    shutdown();

    // Exceptions from the superclass finalizer are printed and swallowed so they do not leave this
    // finalizer.
    try {
      super.finalize();
    } catch(Throwable t) {
      System.out.println("Exception thrown from Timer's super.finalize: " + t);
    }

  }


  /**
   * Sets the native timer.
   *
   * @param timerData the native timer data
   * @param isAbs true for absolute times
   * @param firstTimeSeconds
   * @param firstTimeNanos
   * @param secondTimeSeconds
   * @param secondTimeNanos
   * @return 0 on failure
   */
  native int setTimer(int timerData, boolean isAbs, long firstTimeSeconds, long firstTimeNanos, long secondTimeSeconds, long secondTimeNanos);


  // Proxy function to create a timer.
  private native int newTimer(int dispatcherData, boolean dispMemoryIsHeap);

  private native int flushTimer(int timerData);
  private native int freeTimer(int timerData);

}
