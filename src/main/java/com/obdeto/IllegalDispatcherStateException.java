package com.obdeto;

/**
 * Checked exception thrown when the dispatcher is used in the wrong state: started twice, or
 * asked for its PID before it was started.
 */
public class IllegalDispatcherStateException extends Exception
{
	public IllegalDispatcherStateException() {super();}
}
