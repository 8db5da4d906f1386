package javax.realtime;

/**
 *  The exception MITViolationException indicates a violation of
 *  minimum interarrival time.
 */

public class MITViolationException extends RuntimeException
{

    /**
     * Creates the exception with no detail message.
     */
    public MITViolationException()
    {
        super() ;
    }

    public MITViolationException(String message)
    {
        super(message) ;
    }

}
