package javax.realtime;

public class SporadicParameters extends AperiodicParameters {

  /**
   * Minimum Interarrival Time. Must be a relative time.
   */
  RelativeTime minInterarrival;
  long mitMillis;
  int mitNanos;
  Clock mitClock;

  public static final String mitViolationExcept = "mitViolationExcept";
  public static final String mitViolationIgnore = "mitViolationIgnore";
  public static final String mitViolationReplace = "mitViolationReplace";
  public static final String mitViolationSave = "mitViolationSave";

  // Set initially to handle missed MIT.
  private String mitViolationBehavior =
    mitViolationSave;

  public SporadicParameters( RelativeTime mit,
                             RelativeTime cost, RelativeTime deadline,
                             AsyncEventHandler overrunHandler,
                             AsyncEventHandler handler )  {
    super();

    // The order of these calls has to be correct.  Set up the
    // superclass parameters first.

    if (mit == null)
      throw new IllegalArgumentException("null min interarrival time");
    checkMIT(mit);

    if (cost == null)
      cost = new RelativeTime(0, 0);// defaults to zero
    else
      checkCost(cost);

    if (deadline == null)
      deadline = mit;
    else
      checkDeadline(deadline);

    // Every argument is checked before any field is stored.
    internalSetCostNoCheck(cost);
    internalSetDeadlineNoCheck(deadline);

    internalSetMITNoCheck(mit);
    internalSetMissHandlerUnchecked(handler);
    this.overrunHandler = overrunHandler;
  }

  void internalSetMITNoCheck(RelativeTime mit) {
    // Every change to minInterarrival goes through here so the cached millis, nanos and clock stay
    // in step with it.
    minInterarrival       = mit;
    mitMillis             = mit.getMilliseconds();
    mitNanos              = mit.getNanoseconds();
    mitClock              = mit.getClock();
  }

  private void checkMIT(RelativeTime mit) {
    if (mit == null)
      throw new IllegalArgumentException("Null MIT");
    // Zero and negative intervals are both rejected.
    if (RelativeTime.isNegative(mit)
	|| RelativeTime.isZero(mit)) {
      throw new IllegalArgumentException("MIT must be > 0");
    }
  }

  public SporadicParameters( RelativeTime mit ) {
    this(mit, null, null, null, null);
  }

  /**
   * Does feasibility analysis to see if the updated cost/deadline can be
   * met along with the schedulability of the other schedulers on the
   * reference list for this object.
   */
  public synchronized boolean setIfFeasible(RelativeTime cost, RelativeTime deadline) {
    return setIfFeasible(minInterarrival, cost, deadline);
  }

  /**
   * Does feasibility analysis to see if the updated cost/MIT/deadline can be
   * met along with the schedulability of the other schedulers on the
   * reference list for this object.
   */
  public synchronized boolean setIfFeasible (RelativeTime mit, RelativeTime cost, RelativeTime deadline) {
    // We do error checking here, so these are somewhat expensive
    // operations
    checkMIT(mit);
    if (cost == null)
      cost = new RelativeTime();// defaults to zero

    checkCost(cost);
    if (deadline == null)
      deadline = new RelativeTime(mit);
    checkDeadline(deadline);

    // Save previous values
    RelativeTime prevMIT     = getMinimumInterarrival();
    RelativeTime prevCost    = getCost();
    RelativeTime prevDeadline= getDeadline();
    // Set values
    setMinimumInterarrival(mit);
    setCost(cost);
    setDeadline(deadline);
    // Locking the shared Scheduler class object serializes feasibility changes across all
    // instances.
    synchronized(Scheduler.class) {
      for (int i = 0; i < schedSet.size(); i++) {
	SchedRefHolder sr = schedSet.elementAt(i);
	// The new values are already in place, so each scheduler judges them. On the first refusal the
	// old values return and schedulers 0..i-1 are given those values again.
	if (!sr.sched.setReleaseParametersIfFeasible(this, sr.hash)) {
	  // Reset values and return false
	  setMinimumInterarrival(prevMIT);
	  setCost(prevCost);
	  setDeadline(prevDeadline);
	  // Already looked at i, reset 0 - i - 1
	  for (int j = i - 1; j >= 0; j--) {
	    SchedRefHolder srTemp = schedSet.elementAt(j);
	    srTemp.sched.setReleaseParametersIfFeasible(this, srTemp.hash);
	  }
	  return false;
	}
      }
      return true;
    }
  }
  public synchronized RelativeTime getMinimumInterarrival() {
    return minInterarrival;
  }

  long getMitMillis() { return mitMillis; }
  int  getMitNanos()  { return mitNanos; }
  Clock getMitClock() { return mitClock; }

  public synchronized void setMinimumInterarrival(RelativeTime mit){
    checkMIT(mit);
    internalSetMITNoCheck(mit);
  }

  /**
   * <p>Get and set the MIT violation behavior.</p>
   */
  public String getMitViolationBehavior() {
    return mitViolationBehavior;
  }

  public void setMitViolationBehavior(String behavior) {
    // Compared by identity: the constants and equal string literals, which are interned, pass. A
    // string with the same text built at run time is rejected.
    if ((behavior == mitViolationExcept) ||
	(behavior == mitViolationIgnore) ||
	(behavior == mitViolationReplace) ||
	(behavior == mitViolationSave))
      mitViolationBehavior = behavior;
    else
      throw new IllegalArgumentException("illegal behavior object, use one of the SporadicParameters.mitViolation<behavior> objects");
  }
  public synchronized Object clone() { 
    SporadicParameters other = null; 
    RelativeTime originalMinInterarrival = minInterarrival; 
    // The field is nulled during super.clone so the copy does not share it. It is then cloned
    // separately and restored, and the method is synchronized so no other thread sees the null.
    minInterarrival = null; 
    other = (SporadicParameters)super.clone(); 
    other.minInterarrival = originalMinInterarrival == null?null:(RelativeTime)originalMinInterarrival.clone(); 
    minInterarrival = originalMinInterarrival; 
    return other; 
  } 
}
