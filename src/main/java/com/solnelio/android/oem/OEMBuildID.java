/*
 * Maps OEM build identifier strings to enum constants; the string each constant carries, not the
 * constant's name, is what toString returns and fromString matches.
 */
package com.solnelio.android.oem;

public enum OEMBuildID
{
	GENERIC("generic"),
    HTC_SENSE_UI("HTC_SENSE_UI"),
    SAMSUNG("SAMSUNG_TOUCHWIZ"),
    LG("LG"),
    MotorolaSolona("MOTOROLA_SOLONA"),
    HTC_NO_DOUBLETAP("HTC_NO_DOUBLETAP");
	
	private String id;
	OEMBuildID(String id)
	{
		this.id = id;
	}
	
	public final String toString()
	{
		return id;
	}
	
	/**
	 * Case-sensitive exact match on the carried string; str must be non-null, and unknown strings
	 * yield GENERIC rather than null.
	 */
	static public OEMBuildID fromString(String str)
	{
		for (OEMBuildID oem_id : values())
		{
			if (str.equals(oem_id.toString()))
				return oem_id;
		}
		return GENERIC;
	}
}
