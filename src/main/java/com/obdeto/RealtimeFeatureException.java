/*
 * Unchecked exception, with or without a message, so callers need not declare it.
 */
package com.obdeto;

public class RealtimeFeatureException extends RuntimeException
{
	public RealtimeFeatureException() {super();}
	public RealtimeFeatureException(String msg) {super(msg);}
}
