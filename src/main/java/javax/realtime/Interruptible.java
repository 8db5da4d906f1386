package javax.realtime;

/**
 * Logic run by AsynchronouslyInterruptedException.doInterruptible(); interruptAction() is called
 * when the run is interrupted.
 */
public interface Interruptible {

    public void interruptAction(AsynchronouslyInterruptedException exception);

    public void run(AsynchronouslyInterruptedException exception)
        throws AsynchronouslyInterruptedException;
}
