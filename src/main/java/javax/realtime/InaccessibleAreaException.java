package javax.realtime;

/**
 * InaccessibleAreaException is thrown due to a failure to enter a memory
 * scope when the object cannot be reached from current scoped stack because
 * it is not referenced from any descendent scopes or the current scope.
 */
public class InaccessibleAreaException extends java.lang.RuntimeException {
  
  /**
   * Creates the exception with no detail message.
   */
  public InaccessibleAreaException () {
    super() ;
  }
  
  public InaccessibleAreaException (String message) {
    super(message) ;
  }
}
