package com.obdeto;

/**
 * A processor reserve; AsyncOREvent accepts one and ignores it.
 */
public class CPUReserve
{
}
