package javax.realtime;

import com.obdeto.PinningScope;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * <p>This is the class that is used to implement all of the various
 * scoped memories in the Real-Time Specification for Java.</p>
 */
public abstract class ScopedMemory extends MemoryArea {
  // Pool for the objects used as reference count locks.
  static RecycleBin bin;
  static final Class objectClass;
  static {
    bin = new RecycleBin();
    objectClass = Object.class;
  }

  private Object refCountLock;

  private int referenceCount = 0;
  private int referenceCountDaemon = 0;

  private static long PRIMORDIAL_PARENT = -1;
  private static long NO_PARENT = 0;

  // Keep track of who instantiated me for assignment checking
  private long parentInfoPtr = NO_PARENT;

  // So we can identify ourselves in debugging statements.
  private static int idTracker = 1; // start with 1
  private int myID = -1;
  private Runnable attachedRunnable = null;

  private boolean isPinning = false;

  private int parentLocks = 0;
  private Object parentLockLock = new Object();
  private int soExitingNow = 0;

  public ScopedMemory(long size) {
    this(size, null);
  }

  public ScopedMemory(long size, Runnable attachedRunnable) {
    super(size);

    // Don't check null since it is ok to say something should not have
    // a runnable.
    this.attachedRunnable = attachedRunnable;
    // Identifiers start at 1 and are used only by toString.
    myID = idTracker++;
    if (this instanceof PinningScope)
      isPinning = true;

    try {
      // The count lock comes from the shared pool. If creation fails, only a message is printed
      // and refCountLock stays null.
      refCountLock = bin.newInstance(objectClass);
    }
    catch (IllegalAccessException e) {
      System.err.println("Logic error 1 in Scoped memory constructor.");
    }
    catch (InstantiationException e) {
      System.err.println("Logic error 2 in Scoped memory constructor.");
    }
  }

  boolean setParent(long parentInfoPtr) {
    synchronized (parentLockLock) {
      // A top scope reference of 0 means the thread is on no scope. It is recorded as
      // PRIMORDIAL_PARENT so it cannot be confused with NO_PARENT.
      if (parentInfoPtr == 0)
        parentInfoPtr = PRIMORDIAL_PARENT;
      if (this.parentInfoPtr == NO_PARENT) {
        this.parentInfoPtr = parentInfoPtr;
        return true;
      }
      else // I already have a parent
        if (this.parentInfoPtr == parentInfoPtr)
          return true; // Trying to create a child from my parent
        else {
          return false;
        }
    }
  }

  // Check if the scope is on the primordial scope
  boolean setPrimordialParent() {
    return setParent(PRIMORDIAL_PARENT);
  }

  // This must be called in safepointed state or I have to deal
  // with the refcount to decide to notify the lock.
  // Called by lower level with native scope ref
  void clearParent() {
    synchronized (parentLockLock) {
      // The parent may only be cleared once no thread references the scope.
      if (referenceCount != 0)
        throw new RuntimeException("ScopedMemory.clearParent() called with ref count == " + referenceCount);
      parentInfoPtr = NO_PARENT;
    }
  }

  public ScopedMemory(SizeEstimator sizeEstimator) {
    this(sizeEstimator, null);
  }

  public ScopedMemory(SizeEstimator sizeEstimator, Runnable attachedRunnable) {
    super(sizeEstimator);
    this.attachedRunnable = attachedRunnable;
    myID = idTracker++;
    if (this instanceof PinningScope)
      isPinning = true;

    try {
      refCountLock = bin.newInstance(objectClass);
    }
    catch (IllegalAccessException e) {
      System.err.println("Logic error 1 in Scoped memory constructor.");
    }
    catch (InstantiationException e) {
      System.err.println("Logic error 2 in Scoped memory constructor.");
    }
  }

  /**
   * <p>Call this to enter a ScopedMemory.  The execution of the
   * <code>run</code> method of the <code>Runnable</code> parameter
   * will execute in the given MemoryArea.  In addition, any
   * newly created objects or any runtime memory allocations while
   * executing the <code>run</code> method will occur within the
   * given MemoryArea.  You should always catch for
   * <code>ScopedCycleException</code> since you may violate
   * the single parent rule if you do not.</p>
   *
   * <p>throws ScopedCycleException if you violate the single
   * parent rule</p>
   * 
   * <p>throws IllegalArgumentException if there is a null runnable</p>
   */
  public void enter() throws ScopedCycleException {
    // If we have a Runnable then run it
    enter(attachedRunnable);
  }

  public void enter(Runnable logic) throws ScopedCycleException {
    RealtimeThread th = getCurrentThread();
    // pushMemoryArea overwrites the thread's top scope reference with this scope, so it is saved
    // here and restored after the pop.
    long saveRef = th.getTopScopeRef();
    if (logic == null)
      throw new IllegalArgumentException("Runnable passed was null or no Runnable associated with this ScopedMemory");

    // Make sure someone isn't trying to re-enter his own parent scope
    // we do this so scopes do not get collected until all threads exit.
    // We have the check associated with scope being exited to make sure
    // this scope is the top of the thread's scope stack.  This keeps the
    // thread from re-entering its out scope somewhere else in its scope
    // stack.

    // Can be tricky since a scope can be a thread's outer scope
    // so just check to see if some other thread has acquired this scope
    // before we changed it out from under them.
    if (isSOExitingNow() && (MemoryArea.getMemoryArea(th) == this))
      throw new IllegalThreadStateException("Thread is attempting to illegally re-enter its own scope.");

    // A ScopedCycleException from the push is thrown before the try, so no pop runs for a push
    // that never happened.
    pushMemoryArea();
    try {
      runRunnable(logic);
    }
    finally {
      popMemoryArea();
      th.setTopScopeRef(saveRef);
    }
  }

  // Checking the NHRT criteria covers the run time check
  // required that scope accessed by an NHRT be pushed by an NHRT
  // if this object is about to be used.
  public Object newInstance(Constructor c, Object args[])
    throws IllegalAccessException, InstantiationException,
           InvocationTargetException {

    checkNHRTHeapAccess();

    if (c == null)
      throw new IllegalArgumentException("Constructor object passed is null");

    long thisStackRef;
    long savedParent;

    // Lock the entire region that includes creating the object
    synchronized (this) {
      thisStackRef = executeInAreaBeginWrapper();
      savedParent = getSavedParent();
    }

    try {
      return c.newInstance(args);
    }
    finally {
      executeInAreaEndWrapper(thisStackRef, savedParent);
    }
  }

  /**
   * <p>Called to push a scope in order to enter that scope.</p>
   */
  void pushMemoryArea() {
    RealtimeThread rthread = RealtimeThread.currentRealtimeThread();

    // Don't remove this from under the lock, this entire function
    // is used to keep this from happening.  refCountLock is taken
    // first, in the same order as joinAndEnter, or the two deadlock.
    synchronized (refCountLock) {
    synchronized (this) {
      // Assigns to parent if it is not currently set.  If it is set
      // nothing happens if the parent is the same.  Returns true
      // if parent set ok
      if (!setParent(rthread.getTopScopeRef()))
        // An exception is thrown back to enter() where the scope is
        // left intact
        throw new ScopedCycleException("Attempt to enter scope " + this + " which already has a different parent");

      // The native push receives the count as it was before this thread's increment below.
      if (isPinning)
        RealtimeThreadCNI.pushPinningScope((PinningScope)this, referenceCount);
      else
        RealtimeThreadCNI.pushScopedMemoryArea(this, referenceCount);

      // Set the new thread's scope stack value
      rthread.setTopScopeRef(getNativeInfoRef());
      // DO NOT move these incrementing of the reference counts.
      // even if the outer MemoryArea stack based ref count would
      // not cause a reclaim, a heap refcount error will.
      incrementReferenceCount(rthread.isScopeDaemon(this));
    }
    }
  }

  /**
   * <p>Called to pop a scope in order to exit that scope.</p>
   */
  void popMemoryArea() {
    // The count is dropped first, so the native pop sees the value after this thread has left.
    decrementReferenceCount();
    if (isPinning)
      RealtimeThreadCNI.popPinningScope(referenceCount);
    else
      RealtimeThreadCNI.popScopedMemoryArea(referenceCount);

  }

  // The thread calling this already has incremented refcount.
  // Runs finalizers for as long as the remaining references
  // would allow the scope to be cleared.
  private void runFinalizersIfNecessary(boolean currentThreadIsDaemon) {
    // The calling thread still holds its own reference, so it is left out of the count; the daemon
    // count drops by one only when the caller is a daemon. Example: three references, two of them
    // daemons, non-daemon caller gives 2 against 2, so the scope is ready to clear.
    int runFinalizerRefCount = referenceCount - 1;
    int daemonRunFinalizerRefCount = (currentThreadIsDaemon ? referenceCountDaemon - 1 : referenceCountDaemon);
    while (readyToClear(runFinalizerRefCount, daemonRunFinalizerRefCount)) {
      if (runAllFinalizers())
        break;

      // Finalizers may enter this scope and change the counts, so both values are read again
      // before each further pass.
      runFinalizerRefCount = referenceCount - 1;
      daemonRunFinalizerRefCount = (currentThreadIsDaemon ? referenceCountDaemon - 1 : referenceCountDaemon);
    }
  }

  private boolean readyToClear(int runFinalizerRefCount, int daemonRunFinalizerRefCount) {
    // The scope can be cleared when no other reference remains or when every remaining reference
    // belongs to a scope daemon.
    return ((runFinalizerRefCount == 0) ||
            (runFinalizerRefCount == daemonRunFinalizerRefCount));
  }

  /**
   * <p>Housekeeping for running the <code>Runnable</code> passed to the
   * <code>ScopedMemory.enter()</code> method.</p>
   *
   * <p>Re-throw everything.  If the exception is not going to be using
   * this scope's MemoryArea then it must be copied or contained in another
   * MemoryArea. If the VM detects that is matches the MemoryArea it will
   * attempt to mutate the exception into a ThrowBoundaryError in the
   * initial scope then re-throw.  However, if it fails, it will put an
   * OutOfMemoryError in the initial scope and re-throw that.</p>
   *
   * <p>!!!MUST BE CERTAIN THAT THIS SCOPED MEMORY HAS BEEN PUSHED!!!</p>
   */
  private void runRunnable(Runnable logic) {
    try {
      logic.run();
    }
    catch (Throwable e) {
      // An exception allocated in this scope cannot outlive the pop, so it is replaced by a
      // ThrowBoundaryError allocated in immortal memory. If that error cannot be built, an
      // OutOfMemoryError is thrown instead.
      if (MemoryArea.getMemoryArea(e).equals(this)) {
        System.err.println("Trying to propagate the following exception beyond my scope. The VM will now throw a ThrowBoundaryError");
        e.printStackTrace();

        // This has to go into the initial scope
        ThrowBoundaryError tbe = null;
        try {
          tbe = (ThrowBoundaryError)ImmortalMemory.instance().newInstance(Class.forName("javax.realtime.ThrowBoundaryError"));
          tbe.setMessage(e.toString().intern());
        }
        catch (ClassNotFoundException ex) {
          System.err.println("ThrowBoundaryError class not found");
        }
        catch (IllegalAccessException ex) { System.err.println("IllegalAccessException while trying to throw ThrowBoundaryError"); }
        catch (InstantiationException ex) { System.err.println("InstantiationException while trying to throw ThrowBoundaryError"); }
        if (tbe != null)
          throw tbe;
        else
          throw new OutOfMemoryError();
      }
      else {
        // Propagate RuntimeExcpetions and Errors
        if (e instanceof RuntimeException)
          throw (RuntimeException)e;
        else if (e instanceof Error)
          throw (Error)e;
      }
    }
  }

  /**
   * <p>
   * The maximum number of bytes that a MemoryArea can hold.
   *
   * @return the maximum size.
   */
  public long getMaximumSize() {
    return memorySize;
  }

  /**
   * <p>Gets the portal object for this scoped memory.  The portal
   * object is only intended to allow you to get a reference to a
   * portal object created later in a scope for use in an outer scope
   * (but is not required to be used in this way).  You should not
   * carry pointers across scopes by using the portal in any other
   * way.</p>
   */
  public synchronized Object getPortal() {
    // Must be called by a realtime thread
    // Uses RealtimeThread.getMemoryAreaStackDepth()
    // to see if the memory is in the current scope stack
    // or else throw IllegalAssignmentError

    // Make sure this is a real time thread.
    if (!(Thread.currentThread() instanceof RealtimeThread))
      throw new IllegalThreadStateException("getPortal may not be called from a java.lang.Thread");

    Object ret = getPortal0();

    // See if this scope is in the memory area stack of the calling thread.
    for (int i = 0; i < RealtimeThread.getMemoryAreaStackDepth(); i++) {
      // The portal is returned only when this scope is on the calling thread's memory area stack.
      if (RealtimeThread.getOuterMemoryArea(i) == this)
        return ret;
    }

    // If wasn't found on the thread's scope stack.

    throw new IllegalAssignmentError("Target scope is not on the caller's scope stack.");
  }

  /**
   * <p>Sets the portal object for this scoped memory to a new value.
   * The portal object needs to be stored to enable you to communicate
   * between sibling scopes or to communicate from an inner scope to an
   * outer scope (but is not required to be used this way).  You should
   * not carry pointers across scopes by using the portal in any other
   * way.</p>
   *
   * <p>throws IllegalAssignmentError if the object is not in this
   * ScopedMemory object</p>
   */
  public synchronized void setPortal(Object obj) {

    // Make sure this is a real time thread.
    if (!(Thread.currentThread() instanceof RealtimeThread))
      throw new IllegalThreadStateException("setPortal() may not be invoked from a java.lang.Thread");

    // A null portal is ignored and the previous portal stays in place.
    if (obj == null)
      return;

    // Check that the portal object is in this ScopedMemory
    if (MemoryArea.getMemoryArea(obj).equals(this)) {
      setPortal0(obj);
      return;
    }
    else {
      throw new IllegalAssignmentError("Portal object not allocated in this ScopedMemory");
    }
  }

  void incrementReferenceCount() {
    incrementReferenceCount(RealtimeThread.currentRealtimeThread().isScopeDaemon());
  }

  // The referenceCountLock is required since correct code may
  // occur where two threads are entering this scope at the same
  // time.  CRUCIAL that this is held before and after an enter()
  void incrementReferenceCount(boolean isCurrentThreadDaemon) {
    synchronized (refCountLock) {
      nonLockingIncrementReferenceCount(isCurrentThreadDaemon);
    }
  }

  void nonLockingIncrementReferenceCount(boolean isCurrentThreadDaemon) {
    referenceCount++;
    if (isCurrentThreadDaemon)
      referenceCountDaemon++;

    // The first reference after an idle period reclaims what the previous use left before new
    // allocations begin. Callers must hold refCountLock.
    if (referenceCount == 1)
      reclaimMemoryAllocated();

  }

  // Called to lock the parent for InitialMemoryAreas
  void setInitialMemoryParentLock(boolean lockIt) {
    synchronized (parentLockLock) {
      if (lockIt) {
        parentLocks++;
      }
      // Clean up on unlock
      else {
        // Clearing the parent waits until the last parent lock is released and no reference
        // remains.
        if ((--parentLocks == 0) && (referenceCount == 0))
          clearParent();
      }
    }
  }

  void residentChangedScopeDaemonState(boolean nowIsDaemon) {
    if (nowIsDaemon) {
      int extraDaemonRefCount = referenceCountDaemon + 1;
      synchronized (this) {
        while (readyToClear(referenceCount, extraDaemonRefCount)) {
          if (runAllFinalizers())
            break; // no more finalizers to run
        }

        extraDaemonRefCount = referenceCountDaemon + 1;
      }

      // Changed under refCountLock, as entering and leaving threads change it.
      synchronized (refCountLock) {
        referenceCountDaemon++;
      }
    }
    else
      synchronized (refCountLock) {
        referenceCountDaemon--;
      }
  }

  private void decrementReferenceCount() {
    decrementReferenceCount(RealtimeThread.currentRealtimeThread().isScopeDaemon());
  }

  /** <p>A thread has a reference to me by calling the other enter(). 
   * This reduces my reference count by one.  If the reference count is 0, 
   * the allocated space for the ScopedMemory is reclaimed.  If there are 
   * no other ScopedMemorys referenced, the all allocated memory is reclaimed.
   * </p>
   */
  void decrementReferenceCount(boolean currentThreadIsDaemon) {
    if (referenceCount <= 0)
      throw new RuntimeException("scoped memory decrementRef count called with ref count <= 0");

    // Finalizers run while the caller still counts as a reference, so the scope cannot be
    // reclaimed under them.
    runFinalizersIfNecessary(currentThreadIsDaemon);

    synchronized (refCountLock) {
      referenceCount--;
      if (currentThreadIsDaemon)
        referenceCountDaemon--;
      // At zero the parent is released unless an initial memory area still holds a parent lock,
      // and join or joinAndEnter waiters are woken.
      if (referenceCount == 0) {
        if (parentLocks == 0)
          clearParent();

        refCountLock.notifyAll();
      }
    }
  }

  /** Executes with this memory area as the allocation context (other than
   * the thread stack).  Provides unrestricted access to the scoped 
   * region (ScopedMemory, ImmortalMemory, or HeapMemory) containing the 
   * current allocation context.
   */
  public void executeInArea(Runnable logic) throws InaccessibleAreaException {
    // Make sure this is a real time thread.
    if (!(Thread.currentThread() instanceof RealtimeThread))
      throw new IllegalStateException("MemoryArea.executeInArea() should be called from a RealtimeThread");

    super.executeInArea(logic);
  }

  /**
   *  <p> Calculates an integer that provides a measure of the reference count for this scope.
   */
  public int getReferenceCount() {
    return referenceCount;
  }

  /**
   *  <p> Returns a string representation of this scope.
   */
  public String toString() {
    return ("ScopedMemory#" + myID);
  }

  /**
   *  <p> Blocks the thread calling join until the ScopedMemory's reference count reaches zero.
   *	  If the ScopedMemory is zero the method returns immediately to the caller.
   */
  public void join(HighResolutionTime limit) throws InterruptedException  {
    // Called only for its check: it throws unless the caller is a RealtimeThread.
    getCurrentThread();

    if (limit == null)
      throw new IllegalArgumentException("The HighResolutionTime parameter passed was null");

    synchronized (refCountLock) {
      // A scope with no references returns without waiting.
      if (referenceCount == 0)
        return;
      HighResolutionTime.waitForObject(refCountLock, limit);
    }
  }

  /**
   *  <p> Same as the join( HighResolutionTime limit ) method except that no timeout is specified.
   */
  public void join() throws InterruptedException {
    join(RelativeTime.zero);
  }

  /**
   * <p>This will wait for the reference count of this scope to reach 0.
   * When the reference count of this scope reaches 0, the scope will
   * be re-entered and the Runnable object associated with this scope
   * will be run.</p>
   *
   * <p>throws IllegalArgumentException if there is a null runnable</p>
   *
   * <p>throws InterruptedException if a thread interrupts this thread
   * while in a timed join</p>
   *
   * <p>throws ScopedCycleException if there is a cycle detected by
   * entering this scope</p>
   */
  public void joinAndEnter() throws InterruptedException {
    joinAndEnter(attachedRunnable);
  }

  /**
   * <p>This method has the same abilities as the joinAndEnter() method
   * with a limit on the time spent waiting.</p>
   *
   * <p>throws IllegalArgumentException if there is a null runnable</p>
   *
   * <p>throws InterruptedException if a thread
   * interrupts this thread while in a timed join</p>
   *
   * <p>throws ScopedCycleException if there is a cycle detected by
   * entering this scope</p>
   */
  public void joinAndEnter(HighResolutionTime limit) throws InterruptedException, ScopedCycleException {
    joinAndEnter(attachedRunnable, limit);
  }

  /**
   * <p>This will wait for the reference count of this scope to reach 0.
   * When the reference count of this scope reaches 0, the scope will
   * be re-entered and the passed Runnable object will be run.</p>
   *
   * <p>throws ScopedCycleException if there is a cycle detected by
   * entering this scope</p>
   *
   * <p>throws IllegalArgumentException if there is a null runnable</p>
   */
  public void joinAndEnter(Runnable logic) throws InterruptedException  {
    joinAndEnter(logic, new RelativeTime(0, 0));
  }

  /**
   * <p>This will wait for the reference count of this scope to reach 0.
   * When the reference count of this scope reaches 0, the scope will
   * be re-entered and the passed Runnable object will be run.  The
   * wait for the reference count to reach 0 will only be for the
   * specified amount of time.</p>
   *
   * <p>throws ScopedCycleException if there is a cycle detected by
   * entering this scope</p>
   *
   * <p>throws IllegalArgumentException if there is a null runnable</p>
   */
  public void joinAndEnter(Runnable logic,  HighResolutionTime limit) throws InterruptedException, ScopedCycleException {
    if (logic == null)
      throw new IllegalArgumentException("Runnable passed was null or no Runnable associated with this ScopedMemory");

    if (limit == null)
      throw new IllegalArgumentException("The HighResolutionTime parameter passed was null");

    RealtimeThread th = getCurrentThread();
    long savedRef = th.getTopScopeRef();

    // The push happens while refCountLock is still held, so no other thread can take the scope
    // between the wait and the entry. The nested lock taken during the increment is reentrant.
    synchronized (refCountLock) {
      if (referenceCount > 0)
        HighResolutionTime.waitForObject(refCountLock, limit);
      pushMemoryArea();
    }
    try {
      runRunnable(logic);
    }
    finally {
      popMemoryArea();
      th.setTopScopeRef(savedRef);
    }
  }


  /**
   * <p>Housekeeping for starting executeInArea()</p>
   *
   * <p>This must be balanced with the corresponding
   * MemoryArea.executeInAreaEndWrapper</p>
   */
  long executeInAreaBeginWrapper() {
    long ret;

    Thread th = Thread.currentThread();

    if (th instanceof RealtimeThread) {
      RealtimeThread t = (RealtimeThread)th;

      // Remember the thread's current top scope as the saved parent
      // while executing in this area.
      setSavedParent(t.getTopScopeRef());

      ret = executeInAreaBegin(this);
      t.setTopScopeRef(getNativeInfoRef());
    }
    else {
      ret = executeInAreaBegin(this);
    }
    return ret;
  }

  // Is my memory on the thread's stack.
  boolean reachableMemory() {
    Thread th = Thread.currentThread();
    return th instanceof RealtimeThread ? ((RealtimeThread)th).memoryAreaOnStack(this) : false;

  }

  void incrementSOExitingNow() {
    soExitingNow++;
  }

  void decrementSOExitingNow() {
    // The exiting counter must never go below zero.
    if (soExitingNow <= 0)
      throw new RuntimeException("ScopedMemory.decrementSOExitingNow with count = " + soExitingNow);

    soExitingNow--;
  }

  boolean isSOExitingNow() {
    return soExitingNow > 0;
  }

  private RealtimeThread getCurrentThread() {
    Thread t = Thread.currentThread();
    if (t instanceof RealtimeThread) {
      return (RealtimeThread)t;
    }
    else
      throw new IllegalThreadStateException("Current thread is not a RealtimeThread");
  }

  native void initScoped(long size);

  private native void reclaimMemoryAllocated();

  private native Object getPortal0();

  private native void setPortal0(Object obj);

  protected void finalize() throws Throwable {
    // A scope that still has references must not be reclaimed, so finalization stops here with an
    // exception.
    if (referenceCount > 0) {
      System.err.println("PANIC: My reference count is " + referenceCount
                         + " " + referenceCountDaemon
                         + " and finalize has been called: " + this
                         + " in " + getMemoryArea(this));
      // Making me throw somewhere
      throw new RuntimeException("PANIC: My reference count is " + referenceCount
                                 + " " + referenceCountDaemon
                                 + " and finalize has been called: " + this);
    }
    // Memory is reclaimed before the lock goes back to the pool, because other scopes may reuse
    // that lock.
    reclaimMemoryAllocated();

    freeRefcountLock();
    super.finalize();
  }

  // Return the reference count lock to the recycle bin
  private void freeRefcountLock() {
    if (refCountLock != null)
      bin.recycleObject(refCountLock);
  }

  String getStatus() {
    return "Ref count " + referenceCount + " daemon ref count " + referenceCountDaemon;
  }
}
