/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.obdeto;

public class WrongArgumentsException extends Exception
{
}
