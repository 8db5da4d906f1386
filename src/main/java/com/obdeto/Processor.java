/*
 * Holds a native processor id, which getNativeConstant returns unchanged.
 */
package com.obdeto;

public class Processor
{

	int nativeID;

	public Processor(int _nativeID)
	{
		nativeID=_nativeID;
	}

	int getNativeConstant() { return nativeID; }
	static native int getDefaultConstant0();
}
