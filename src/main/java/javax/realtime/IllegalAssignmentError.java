package javax.realtime;

/**
 * By prohibiting certain object reference assignments, the RTSJ eliminates
 * dangling pointers.  Taken together the memory model and the simple
 * description of assignment rules, the programmer has enough information
 * to ensure that IllegalAssignmentError is never thrown.
 */
public class IllegalAssignmentError extends Error {
  
  /**
   * Both constructors pass straight to Error; the message, when given, becomes the detail message.
   */
  public IllegalAssignmentError() {
    super() ;
  }

  public IllegalAssignmentError(String message) {
    super(message) ;
  }
}
