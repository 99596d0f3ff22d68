package com.evtavia.amf;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Implements a wrapper for Java's {@link Date}. This wrapper can also hold an offset, 0 by default.
 * */
public class AmfDate implements AmfReference
{
	private Date date;
	private int offset;
	
	public AmfDate(Date date)
	{
		// Offset defaults to 0 when none is given.
		this(date, 0);
	}
	
	public AmfDate(Date date, int offset)
	{
		this.date = date;
		this.offset = offset;
	}
	
	public AmfDate(AmfDate amfDate)
	{
		// The Date instance is shared, not copied, so mutating it affects both wrappers.
		this.date = amfDate.date;
		this.offset = amfDate.offset;
	}
	
	/**
	 * Wrapper function to parse a {@link String} representation of a {@link Date}, using a
	 * {@link DateFormat#MEDIUM} date/time instance.
	 * 
	 * @param str The {@link String} representation to be parsed.
	 * @return The {@link AmfDate} created from the {@link String} representation.
	 * @throws ParseException When error occurs during parsing.
	 * */
	public static AmfDate valueOf(String str) throws ParseException
	{
		// Parsing uses the default locale, so text from another locale may fail with
		// ParseException.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		Date date = df.parse(str);
		
		return new AmfDate(date);
	}

	/**
	 * Returns the User-friendly name of this {@link AmfDate}.
	 * */
	@Override
	public String getType()
	{
		return "Date";
	}

	/**
	 * Returns the wrapped {@link Date}.
	 * */
	public final Date getDate()
	{
		return this.date;
	}

	/**
	 * Sets the wrapped {@link Date}.
	 * */
	private void setDate(Date date)
	{
		this.date = date;
	}

	/**
	 * The time offset of this {@link AmfDate}.
	 * */
	public final int getOffset()
	{
		return this.offset;
	}

	/**
	 * Sets the time offset of this {@link AmfDate}.
	 * */
	private void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	/**
	 * Returns a String representation of this value. This is done by creating a {@link DateFormat#MEDIUM} instance,
	 * and using it to format this object's wrapped {@link Date} instance.
	 * */
	@Override
	public String toString()
	{
		// Output depends on the default locale and time zone, and the offset is not included.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		
		String result = null;
		// A null date gives a null result rather than an empty string.
		if(this.date != null)
		{
			result = df.format(this.date);
		}
		
		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The offset is left out here and in equals, so dates differing only in offset are equal
		// and hash alike.
		result = prime * result + (this.date == null ? 0 : this.date.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
			
		if(obj == null)
		{
			return false;
		}
			
		if(getClass() != obj.getClass())
		{
			return false;
		}
			
		AmfDate other = (AmfDate)obj;
			
		// Two wrappers with null dates are equal.
		if(this.date == null)
		{
			if(other.date != null)
			{
				return false;
			}
		}
		else if(!this.date.equals(other.date))
		{
			return false;
		}
			
		return true;
	}
}
