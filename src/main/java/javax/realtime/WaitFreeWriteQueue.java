package javax.realtime;

import com.obdeto.SemHolder;

/**
 * The mirror of WaitFreeReadQueue: write never blocks and returns false on a full queue, while
 * read is synchronized and blocks until an object is there.
 */
public class WaitFreeWriteQueue {

  private Object[] theQueue;
  private int head = 0;
  /**
   * head is the next slot to read, tail the next slot to write.
   */
  private int tail = 0;
  private int queueSize = 0;

  private MemoryArea memArea;

  private SemHolder fullSem;
  private SemHolder emptySem;

  /**
   * Constructor that permits all parameters
   *
   * @param writerThread the writer, a <code>Thread</code> or
   *        <code>AsyncEventHandler</code>, or null
   *
   * @param readerThread the reader, a <code>Thread</code> or
   *        <code>AsyncEventHandler</code>, or null
   *
   * @param maxLength the max size of the queue
   * @param memArea the memory area to create the underlying queue structure.  <CODE>memArea</CODE> must be
   *        accessable by the current <CODE>MemoryArea</CODE>
   *
   * @throws IllegalArgumentException if <code>maxLength</code> is less than
   *         or equal to 0, or a non-null writer or reader is neither a
   *         <code>Thread</code> nor an <code>AsyncEventHandler</code>.
   */
  public WaitFreeWriteQueue(Runnable writerThread,
                            Runnable readerThread,
                            int maxLength,
                            MemoryArea memArea)
    throws IllegalArgumentException {

    if (maxLength <= 0) {
      throw new IllegalArgumentException("maximum cannot be less than or equal to 0");
    }

    if((writerThread != null) &&
       (!((writerThread instanceof Thread) ||
	 (writerThread instanceof AsyncEventHandler)) ) ) {
      throw new IllegalArgumentException( "writer is not a Thread or Schedulable Object" );
    }

    if((readerThread != null) &&
       (!((readerThread instanceof Thread) ||
	 	(readerThread instanceof AsyncEventHandler))) ) {
      throw new IllegalArgumentException( "reader is not a Thread or Schedulable Object" );
    }

    // emptySem counts free slots, fullSem stored objects.
    this.emptySem = new SemHolder(maxLength);
    this.fullSem = new SemHolder(0);

    if( memArea == null ) {
      // As in WaitFreeReadQueue: immortal memory unless both ends are given, then the area
      // common to their threads, or immortal memory if there is none.
      if( writerThread == null || readerThread == null ) {
	this.memArea = ImmortalMemory.instance();
      } else {
        this.memArea = WaitFreeReadQueue.getCommonMemoryArea(
                  (writerThread instanceof AsyncEventHandler) ?
	          ((AsyncEventHandler) writerThread).aehImpl.handlerThread :
	          (Thread) writerThread,

		  (readerThread instanceof AsyncEventHandler) ?
	          ((AsyncEventHandler) readerThread).aehImpl.handlerThread :
	          (Thread) readerThread );
      }

      if( this.memArea == null ) {
	this.memArea = ImmortalMemory.instance();
      }
    }
    else {
      if( !memArea.reachableMemory() )  {
	throw new InaccessibleAreaException(
	  memArea.toString() + " is not available for the queue memory");
      }
      this.memArea = memArea;
    }

    // One spare slot, so head equals tail only when the queue is empty.
    theQueue = (Object[]) this.memArea.newArray(Object.class, maxLength + 1);
    queueSize = maxLength + 1;
  }

  /**
   * Read the object pointed to by head, blocking while the queue is empty.
   */
  public synchronized Object read() throws InterruptedException {
    // The down blocks while holding this monitor, so other readers wait behind it. write is not
    // synchronized and can still fill a slot.
    fullSem.down();
    Object ret = theQueue[head];
    head = (head + 1) % queueSize;
    emptySem.up();
    return ret;
  }

  /**
   * Write an <CODE>Object</CODE> to theQueue without blocking.
   *
   * @param obj <CODE>Object</CODE> to write to theQueue, cannot be <CODE>null</CODE>
   * @return false if the queue is full, true otherwise.
   */
  public boolean write(Object obj) throws MemoryScopeException {

    if (obj == null) {
      throw new IllegalArgumentException("Null object");
    }

    if (!emptySem.tryDown()) {
      return false;
    }
    try {
      // The store fails if obj may not be referenced
      // from the memory area containing theQueue.
      theQueue[tail] = obj;
      tail = (tail + 1) % queueSize;
      // Raised only after the slot is filled, so a reader never takes an unfilled slot.
      fullSem.up();
    } catch (Throwable t) {
      // On a failed store the reserved slot is returned and tail is unchanged.
      emptySem.up();
      throw new MemoryScopeException(
	"The caller may not store in the memory area containing the queue.");
    }
    return true;
  }

  /**
   * Writes obj even when the queue is full, then by overwriting the object written last.
   *
   * @return true if an object was overwritten, false if there was a free slot.
   */
  public boolean force(Object obj) throws MemoryScopeException {
    if (write(obj)) {
      return false;
    }
    try {
      theQueue[(tail + queueSize - 1) % queueSize] = obj;
    } catch (Throwable t) {
      throw new MemoryScopeException(
	"The caller may not store in the memory area containing the queue.");
    }
    return true;
  }
}
