package javax.realtime;

import com.obdeto.AddEventHandler;
import com.obdeto.SemHolder;

public class WaitFreeReadQueue {


  private Object[] theQueue;
  private int head = 0;
  /**
   * head is the next slot to read, tail the next slot to write.
   */
  private int tail = 0;
  private int queueSize = 0;

  private MemoryArea memArea;
  private MemoryArea allowableMemory;
  private boolean notify;

  private AsyncEvent addedEvent = null;

  private SemHolder fullSem;
  private SemHolder emptySem;

 /**
   * Constructor that allows queue length setting
   *
   * @param maxLength the max length of the queue
   *
   * @throws IllegalArgumentException if <code>maxLength</code> is less than or equal to 0
   */
  WaitFreeReadQueue(int maxLength) 
                    throws IllegalArgumentException
  {
    this(maxLength, ImmortalMemory.instance() );
  }

  /**
   * Constructor that allows queue memory area to be set by
   * the caller
   *
   * @param maxLength the max size of the queue
   * @param queueMemoryArea the memory area to create the underlying queue structure.  <CODE>queueMemoryArea</CODE> must be
   *        accessable by the current <CODE>MemoryArea</CODE>
   */
  WaitFreeReadQueue(int maxLength, MemoryArea queueMemoryArea )
                    throws IllegalArgumentException
  {
    this(null, null, maxLength, queueMemoryArea );
  }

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
  public WaitFreeReadQueue(Runnable writerThread, 
    Runnable readerThread,
			     int maxLength,
			     MemoryArea memArea)
    throws IllegalArgumentException {
    this(writerThread, readerThread, maxLength, memArea, false);
  }

  /**
   * Constructor that allows queue length setting.
   *
   * @param maxlength the max length of the queue
   * @param notify the notify indicator allowing data ready to be signaled
   *
   * @throws IllegalArgumentException if <code>maxLength</code> is less than or equal to 0
   */
  public WaitFreeReadQueue(int maxlength, boolean notify) 
    throws IllegalArgumentException {
      this(maxlength, ImmortalMemory.instance(), notify);
  }

  /**
   * Constructor that allows queue memory area to be set by
   * the caller
   *
   * @param maxLength the max size of the queue
   * @param queueMemoryArea the memory area to create the underlying queue structure.  <CODE>queueMemoryArea</CODE> must be
   *        accessable by the current <CODE>MemoryArea</CODE>
   * @param notify the notify indicator allowing data ready to be signaled
   *
   * @throws IllegalArgumentException if <code>(queueMemoryArea) == null</code>
   */
  public WaitFreeReadQueue(int maxLength, MemoryArea queueMemoryArea, boolean notify ) 
  	throws IllegalArgumentException {
 
  	// Unlike the constructors taking a writer and reader, this one rejects a null area instead of
  	// choosing one.
  	if( queueMemoryArea == null ) 
  		throw new IllegalArgumentException( "Null memory area" );
  	init( null, null, maxLength, queueMemoryArea, notify);
  }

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
   * @param notify the notify indicator allowing data ready to be signaled
   *
   * @throws IllegalArgumentException if <code>maxLength</code> is less than
   *         or equal to 0, or a non-null writer or reader is neither a
   *         <code>Thread</code> nor an <code>AsyncEventHandler</code>.
   */
  public WaitFreeReadQueue(Runnable writerThread, 
    Runnable readerThread,
			     int maxLength, MemoryArea memArea,
                             boolean notify )
    throws IllegalArgumentException {

	init( writerThread, readerThread, maxLength, memArea, notify );
  } // WaitFreeReadQueue()

  private void init (Runnable writerThread, 
		     Runnable readerThread,
		     int maxLength, MemoryArea memArea,
                     boolean notify )
    throws IllegalArgumentException 
  {

    // Verify max legth of the queue to be
    // greater than 0
    if (maxLength <= 0) {
      throw new IllegalArgumentException("maximum cannot be less than or equal to 0");
    }

    // Check for Runnable object for writter Thread
    if((writerThread != null) && 
       (!((writerThread instanceof Thread) ||
	 (writerThread instanceof AsyncEventHandler)) ) ) {         
      throw new IllegalArgumentException( "writer is not a Thread or Schedulable Object" );
    }


    // Check for Runnable object for reader Thread
    if((readerThread != null) && 
       (!((readerThread instanceof Thread) ||
	 	(readerThread instanceof AsyncEventHandler))) ) {
      throw new IllegalArgumentException( "reader is not a Thread or Schedulable Object" );
    }

    allowableMemory = null;

    // emptySem counts free slots, starting at maxLength; fullSem counts stored objects, starting
    // at 0. Outside read and write their counts add up to maxLength.
    this.emptySem = new SemHolder(maxLength);
    this.fullSem = new SemHolder(0);

    // Determine if the supplied memory area is not null
    if( memArea == null ) {

      // With no area given, immortal memory is used unless both writer and reader are present. In
      // that case the area common to their threads is used, taking the handler thread of an
      // AsyncEventHandler.
      if( writerThread == null || readerThread == null ) {
	//we are here if either the Reader or Writer is null
	this.memArea = ImmortalMemory.instance();
      } else {

        // Get the common memory area for the threads
        this.memArea = getCommonMemoryArea(
                  (writerThread instanceof AsyncEventHandler) ?
	          ((AsyncEventHandler) writerThread).aehImpl.handlerThread :
	          (Thread) writerThread,
		   
		  (readerThread instanceof AsyncEventHandler) ?
	          ((AsyncEventHandler) readerThread).aehImpl.handlerThread :
	          (Thread) readerThread );
      } 

      // The common area may be null; immortal memory is then used.
      if( this.memArea == null ) {
	this.memArea = ImmortalMemory.instance();
      }

      // allowableMemory is set only when the area was chosen here; a caller-supplied area leaves
      // it null.
      this.allowableMemory = this.memArea;
    }
    else {

      // A supplied area must be reachable from the current context, or InaccessibleAreaException
      // is thrown.
      if( !memArea.reachableMemory() )  {

	throw new InaccessibleAreaException(
	  memArea.toString() + " is not available for the queue memory");
      }

      this.memArea = memArea;
    }

    // Create the circular buffer with (maxLength + 1) elements
    try {

      theQueue = (Object[]) this.memArea.newArray(Object.class, maxLength + 1);

      if( theQueue != null ) {
	// emptySem caps the contents at maxLength, so with one spare slot head equals tail only when
	// empty. A maxLength of 4 gives queueSize 5.
	queueSize = maxLength + 1;
      }

      this.notify = notify;
      if( notify ) {
	MemoryArea eventArea = this.memArea;
      	// The event and its handler go in immortal memory when the queue area is heap, otherwise
      	// in the queue area.
      	if( eventArea instanceof HeapMemory ) {
		eventArea = ImmortalMemory.instance();
	}
        addedEvent = (AsyncEvent)eventArea.newInstance(AsyncEvent.class);

	AddEventHandler handler = (AddEventHandler)eventArea.newInstance(AddEventHandler.class);
        // The handler is given the event before it is registered on it.
        handler.setEvent(addedEvent);
	addedEvent.addHandler(handler);
      }

    } catch (InstantiationException e) {
      // Reflective creation failures are reported as IllegalArgumentException with the same
      // message.
      throw new IllegalArgumentException(e.getMessage());
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e.getMessage());
    } // catch
  }


  static native javax.realtime.MemoryArea getCommonMemoryArea(java.lang.Thread writer, java.lang.Thread reader);

  /**
   * Empties theQueue.
   */
  public void clear() {

    // Clear the head and tail
    tail = 0;
    head = 0;

    // Reset the semaphores
    while( fullSem.tryDown() ) {
      // Each stored object counted in fullSem is moved back to emptySem, leaving fullSem at 0 and
      // emptySem at maxLength.
      emptySem.up();
    }

  }

  /**
   * Determines if the queue is empty.
   */
  public boolean isEmpty() {
    return (fullSem.getCount() == 0);
  }

  /**
   * Determines if the queue is full.
   */
  public boolean isFull() {
    return (emptySem.getCount() == 0);
  }

  /**
   * Read the contents of theQueue that is always the
   * object pointed to by head
   *
   * @return Either the head object pointed to by head, or
   *   <CODE>null </CODE> if the reader would block because
   *   the queue is empty.
   */
  public Object read() {
    Object ret = null;

    // Takes no lock and never blocks: an empty queue returns null at once.
    if (fullSem.tryDown()) {
      ret = theQueue[head];
      // Wraps around; with queueSize 5, head 4 becomes 0.
      head = (head + 1) % queueSize;
      emptySem.up();
    }

    return ret;
  }

  /**
   * Return the number of occupied elements in theQueue
   *
   * @return the number of elements in the queue
   */
  public int size() {
    // Head and tail meet when the queue is empty
    if (head == tail) {
      return isEmpty() ? 0 : queueSize;
    }
    
    // Elements lie between head and tail
    if (head < tail) {
      // Unwrapped, the count is tail - head. Wrapped, queueSize 5, head 3 and tail 1 give 5 - 3 +
      // 1 = 3 (slots 3, 4, 0).
      return tail - head;
    } else {
      // Elements wrap around the end of the buffer
      return queueSize - head + tail;
    }
  }

  /**
   * Blocks the current thread until data is ready for reading
   *
   * @throws InterruptedException
   * @throws  UnsupportedOperationException The queue was not created
   *    with <CODE>notify</CODE> set to <CODE>true</CODE>.
   */
  public void waitForData() throws InterruptedException {

    if( !notify ) {
      throw new UnsupportedOperationException( "notify was not set to true" );
    }

    // Down then up waits for at least one object without consuming it, leaving it for read.
    fullSem.down();
    fullSem.up();
  }

  /**
   * Write an <CODE>Object</CODE> to theQueue. 
   * Blocks while the queue is full.
   *
   * @param obj <CODE>Object</CODE> to write to theQueue, cannot be <CODE>null</CODE>
   */
  public synchronized void write(Object obj) 
    throws InterruptedException, MemoryScopeException {

    // Param verification
    if (obj == null) {
      throw new IllegalArgumentException("Null object");
    }

    //-----------------------------------------------
    // CRITICAL SECTION
    //-----------------------------------------------

    emptySem.down();
    // The down above blocks while the queue is full and holds this monitor, so other writers wait
    // behind it. read is not synchronized and can still free a slot.
    try {
      // The store fails if obj may not be referenced
      // from the memory area containing theQueue.
      theQueue[tail] = obj;
      tail = (tail + 1) % queueSize;
      // fullSem is raised only after the slot is filled and tail advanced, so a reader never takes
      // an unfilled slot.
      fullSem.up();
    } catch (Throwable t) {
      // On a failed store the reserved slot is returned and tail is unchanged.
      emptySem.up();
      throw new MemoryScopeException(
	"The caller may not store in the memory area containing the queue.");
    }

    //-----------------------------------------------
    // END CRITICAL SECTION
    //-----------------------------------------------
  }

  private native boolean initReadSemaphore(int size);
  private native boolean waitForReader();
  private native boolean releaseWriter();

  private native boolean getSemValueEmpty();

  private native boolean getSemValueFull();

}
