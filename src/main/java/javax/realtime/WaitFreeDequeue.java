package javax.realtime;

/**
 * <code>WaitFreeDequeue</code> combines a <code>WaitFreeWriteQueue</code>
 * and a <code>WaitFreeReadQueue</code> to provide blocking and
 * non-blocking reads and writes.
 * <p>
 * <code>nonBlockingRead</code> and <code>blockingWrite</code> use the
 * <code>WaitFreeReadQueue</code>; <code>blockingRead</code>,
 * <code>nonBlockingWrite</code> and <code>force</code> use the
 * <code>WaitFreeWriteQueue</code>.
 */
public class WaitFreeDequeue
{

  WaitFreeWriteQueue writeQ;
  WaitFreeReadQueue readQ;

  /**
   * Constructor that allows queue length setting
   *
   * @param maxLength the max length of the readQ and writeQ
   *
   * @throws IllegalArgumentException if <code>maxLength</code> is less than or equal to 0
   */
  WaitFreeDequeue(int maxLength)
                  throws IllegalArgumentException {
    // Without a memory area, both queues are placed in immortal memory.
    this(maxLength, ImmortalMemory.instance());
  }

  /**
   * Constructor that allows queue memory area to be set by
   * the caller
   *
   * @param maxLength the max size of the queue
   * @param queueMemoryArea the memory area to create the underlying queue structure.  <CODE>queueMemoryArea</CODE> must be
   *        accessable by the current <CODE>MemoryArea</CODE>
   */
  WaitFreeDequeue(int maxLength,
                    MemoryArea queueMemoryArea) throws IllegalArgumentException {
    this(null, null, maxLength, queueMemoryArea);
  }

  /**
   * Constructor that permits all parameters
   *
   * @param writerThread the writer
   *
   * @param readerThread the reader
   *
   * @param maxLength the max size of the queue
   * @param queueMemoryArea the memory area to create the underlying queue structure.  <CODE>queueMemoryArea</CODE> must be
   *        accessable by the current <CODE>MemoryArea</CODE>
   *
   * @throws IllegalArgumentException if either underlying queue rejects
   *         the arguments.
   */
  public WaitFreeDequeue(Runnable writerThread, Runnable readerThread,
			    int maxLength,
			    MemoryArea queueMemoryArea)
    throws IllegalArgumentException {

    // The two queues are independent. Objects from blockingWrite are seen only by nonBlockingRead,
    // and objects from nonBlockingWrite or force only by blockingRead.
    writeQ =
      new WaitFreeWriteQueue(writerThread, readerThread, maxLength, queueMemoryArea); 

    readQ =
      new WaitFreeReadQueue(writerThread, readerThread, maxLength, queueMemoryArea); 

  } // WaitFreeDequeue()


  public Object nonBlockingRead() {
    // Reads an object from the WaitFreeReadQueue;
    // returns null if the queue is empty.

    return readQ.read();
  }

  public void blockingWrite(Object theObject) throws InterruptedException,
  MemoryScopeException {
    // Blocks while the read queue is full. A null object is rejected with
    // IllegalArgumentException.
    readQ.write(theObject);
  }

  public boolean nonBlockingWrite(Object theObject) throws MemoryScopeException {
    // Writes an object to the WaitFreeWriteQueue.

    return writeQ.write(theObject);
  }

  public Object blockingRead() throws InterruptedException {
    return writeQ.read();
  }

  public boolean force(Object theObject)  {
    try {
      return writeQ.force(theObject);
    } catch (Exception e) {
      return false;
    } 
  }

}
