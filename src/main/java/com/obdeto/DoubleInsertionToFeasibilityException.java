package com.obdeto;

/**
 * Checked exception; its constructor is package-private, so only com.obdeto creates it.
 */
public class DoubleInsertionToFeasibilityException extends Exception
{
    DoubleInsertionToFeasibilityException()
    {
        super();
    }
}
