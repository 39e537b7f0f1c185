/*
 * Maps carrier identifier strings to enum constants, falling back to GENERIC for any string that
 * doesn't match exactly.
 */
package com.solnelio.android.oem;

public enum CarrierID
{
	GENERIC("generic"),
    T_MOBILE_USA("T_MOBILE_USA");
	
	private String id;
	CarrierID(String id)
	{
		this.id = id;
	}
	
	public final String toString()
	{
		return id;
	}
	
	static public CarrierID fromString(String str)
	{
		for (CarrierID c : values())
		{
			if (str.equals(c.toString()))
			{
				return c;
			}
		}
		return GENERIC;
	}
}
