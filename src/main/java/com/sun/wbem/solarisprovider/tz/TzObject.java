package com.sun.wbem.solarisprovider.tz;

/**
 * This class implements a TzObject class writter
 * for use with the TimeZone Provider class
 */

public class TzObject
{
	private String tzkey;		//holds an tz keys ie:TZ
	private String tzvalue;	//holds an tz value set for the key

	/*
        * Stores the key/value pair; null or empty strings are stored as null
	*/
	public TzObject(String key, String value)
	{
		// Empty strings are normalised to null here, but the setters store their arguments as
		// given.
		if(key == null || key.length() == 0)
			this.tzkey = null;        
		else
			this.tzkey = key;

		if(value == null || value.length() == 0)
			this.tzvalue = null;        
		else
			this.tzvalue = value;
	}            
        
	public void setValue(String tzvalue)
	{
		this.tzvalue = tzvalue;
	}

	public String getValue()
	{
		return tzvalue;
	}

	public String getKey()
	{
		return tzkey;
	}

	public void setKey(String tzkey)
	{
		this.tzkey = tzkey;
	}

	/**
	 * This overloads equals and does not override equals(Object). A pair with a null key or value
	 * is never equal to anything, including an identical pair.
	 */
	public boolean equals(TzObject tzObject)
	{
		if(tzObject == null)
			return false;
		String name = tzObject.getKey();		
		if( (name == null) || (tzkey == null)  || !(name.equals(tzkey)) )
			return false;
		String tz = tzObject.getValue();
		if( (tz == null) || (tzvalue == null)  || !(tz.equals(tzvalue)) )
			return false;		

		return true;
	}

	/**
	 * toString for debugging
	 * retuns a string with the class values
	 *
	 */
	public String toString()
	{
		String retStr = "\n\t";
		retStr += "key: " + tzkey + "\n\t";
		retStr += "value: " + tzvalue + "\n\t";
		return retStr;
	}
}
