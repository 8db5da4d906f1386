package javax.realtime;

/**
 * The MemoryAccessError is thrown because of the use of a dangling pointer
 * reference caused by a memory safety failure in the application code.
 */

public class MemoryAccessError extends Error
{
  
  /**
   * Creates the error with no detail message.
   */
  public MemoryAccessError() 
  {
    super() ;
  }
  
  public MemoryAccessError(String message)
  {
    super(message) ;
  }
}
