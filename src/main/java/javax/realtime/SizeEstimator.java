/*
 * Keeps a running byte estimate of what a set of allocations will need, plus a count of the
 * objects reserved. Single objects cost whatever the native sizeOf reports for their class. Arrays
 * cost the size of a plain Object as a header, plus their length times a per-element width taken
 * from basicLengths. Another estimator can be folded in by multiplying its total. getEstimate
 * returns the running sum at any point.
 */
package javax.realtime;

public final class SizeEstimator {
  private long estimate;
  /**
   * Only reserve(Class, int) and the two reserveArray methods add to this count; folding in
   * another estimator adds bytes but no objects.
   */
  private long numberOfObjects;
  private static Object representativeObject = new Object();
  private static Class objectClass = representativeObject.getClass();

  // Order has to match that in typeinfo.h
  private static int[] basicLengths = {
                                        0,//SE_TC_LONG = 0,
                                        0,//SE_TC_UINT = 1,
                                        4,//SE_TC_POINTER = 2,
                                        0,//SE_TC_OBJECT = 3,
                                        1,//SE_TC_BOOL = 4,
                                        2,//SE_TC_STRING = 5,
                                        4,//SE_TC_FLOAT = 6,
                                        8,//SE_TC_DOUBLE = 7,
                                        1,//SE_TC_INT8 = 8,
                                        2,//SE_TC_INT16 = 9,
                                        4,//SE_TC_INT32 = 10,
                                        8,//SE_TC_INT64 = 11,
                                        0,//SE_TC_INACTIVE0 = 12,
                                        0,//SE_TC_INACTIVE1 = 13,
                                        0,//SE_TC_INACTIVE2 = 14,
                                        0,//SE_TC_INACTIVE3 = 15,
                                        0,//SE_TC_INACTIVE4 = 16,
                                        0//SE_TC_VOID = 17
  };

  /**
   * Each index selects the basicLengths slot that gives an element width; CLASS_INDX is the width
   * of one reference entry.
   */
  private static int CLASS_INDX = 2;   // wordsize
  private static int BOOLEAN_INDX = 4; // byte
  private static int CHAR_INDX = 5;    // 2 bytes
  private static int FLOAT_INDX = 6;   // 4 bytes
  private static int DOUBLE_INDX = 7;  // 8 bytes
  private static int BYTE_INDX = 8;    // byte
  private static int SHORT_INDX = 9;   // int16
  private static int INT_INDX = 10;     // int32
  private static int LONG_INDX = 11;    // int64
  private static int VOID_INDX = 17;

  public SizeEstimator() {
    estimate = 0;
    numberOfObjects = 0;
  }

  public void reserve(Class type, int instances) {
    if (type == null)
      throw new IllegalArgumentException("Class passed was null");

    // Each instance costs the byte size the native code reports for that class, so reserving 3
    // instances of a class sized 16 adds 48.
    estimate += instances * sizeOf(type);
    numberOfObjects += instances;
  }
  public void reserve(SizeEstimator estimate, int instances) {
    if (estimate == null)
      throw new IllegalArgumentException("SizeEstimator object passed was null");

    // The other estimator's total is read once, when this call runs; later reservations on it are
    // not reflected here.
    this.estimate += estimate.getEstimate() * instances;
  }
  public void reserve(SizeEstimator estimate) {
    reserve(estimate, 1);
  }
  public void reserveArray(int length) {
    if (length < 0)
      throw new IllegalArgumentException("length < 0");

    // Each entry is treated as a reference, so reserveArray(3) adds sizeOf(Object) + 3 *
    // basicLengths[CLASS_INDX].
    estimate += arrayOverhead() + length * sizeOfRefEntry();
    numberOfObjects++;
  }

  public void reserveArray(int length, Class type) {
    if (length < 0)
      throw new IllegalArgumentException("length < 0");

    int sizeOfEntry;
    // Only the eight primitive class objects match by identity here; any other type, including
    // object and array classes, falls through to the reference width.
    if (type == byte.class)
      sizeOfEntry = sizeOfByteEntry();
    else if (type == boolean.class)
      sizeOfEntry = basicLengths[BOOLEAN_INDX];
    else if (type == short.class)
      sizeOfEntry = sizeOfShortEntry();
    else if (type == long.class)
      sizeOfEntry = sizeOfLongEntry();
    else if (type == int.class)
      sizeOfEntry = sizeOfIntEntry();
    else if (type == char.class)
      sizeOfEntry = sizeOfCharEntry();
    else if (type == float.class)
      sizeOfEntry = sizeOfFloatEntry();
    else if (type == double.class)
      sizeOfEntry = sizeOfDoubleEntry();
    else
      sizeOfEntry = sizeOfRefEntry();

    numberOfObjects++;
    // For reserveArray(10, int.class) the entry width is basicLengths[INT_INDX], so the total
    // grows by the header plus 40.
    estimate += arrayOverhead() + length * sizeOfEntry;
  }

  public long getEstimate() {
    return estimate;
  }

  private native int sizeOf(Class theClass);

  /**
   * An array's header is taken to be the size of a plain Object.
   */
  private int arrayOverhead() {
    return sizeOf(objectClass);
  }

  private static int sizeOfRefEntry() {
    return basicLengths[CLASS_INDX];
  }

  private static int sizeOfByteEntry() {
    return basicLengths[BYTE_INDX];
  }

  private static int sizeOfCharEntry() {
    return basicLengths[CHAR_INDX];
  }

  private static int sizeOfShortEntry() {
    return basicLengths[SHORT_INDX];
  }

  private static int sizeOfIntEntry() {
    return basicLengths[INT_INDX];
  }

  private static int sizeOfLongEntry() {
    return basicLengths[LONG_INDX];
  }

  private static int sizeOfFloatEntry() {
    return basicLengths[FLOAT_INDX];
  }

  private static int sizeOfDoubleEntry() {
    return basicLengths[DOUBLE_INDX];
  }
}
