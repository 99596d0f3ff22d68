/*
 * Converts timestamps to and from an ISO-8601-style text with a colon in the zone offset, and
 * rebuilds a transaction's phase boundaries from stored millisecond gaps.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats
{
	private static final String timestampPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	Long requestOffset;
	Long responseOffset;
	Long endOffset;

	/**
	 * Inserts a colon before the last two characters, which hold the offset minutes.
	 */
	public static String formatTimestamp(final Date date)
	{
		final String ts = new SimpleDateFormat(timestampPattern).format(date);

		//something like "2010-06-16T20:45:02.495-0400"
		//want "2010-06-16T20:45:02.495-04:00"
		return ts.substring(0, ts.length() - 2) + ":" + ts.substring(ts.length() - 2);
	}

	/**
	 * Drops the third-from-last character, the offset colon, so the Z pattern can parse the rest.
	 */
	public static Date parseTimestamp(String string)
		throws ParseException
	{
		//something like "2010-06-16T20:45:02.495-04:00"
		//want "2010-06-16T20:45:02.495-0400"
		string = string.substring(0, string.length() - 3) + string.substring(string.length() - 2);

		return new SimpleDateFormat(timestampPattern).parse(string);
	}

	public DateFormats()
	{
	}

	public DateFormats(final Long requestOffset, final Long responseOffset, final Long endOffset)
	{
		this.requestOffset = requestOffset;
		this.responseOffset = responseOffset;
		this.endOffset = endOffset;
	}

	/**
	 * A forward pass sets request complete and response begin from request begin; with an
	 * endOffset and end time, a backward pass overwrites them from the end. Begin 1000, offsets
	 * 50, 200, 300, end 2000 gives complete 1500, response begin 1700, begin 1450.
	 */
	public void applyOffsets(final Transaction transaction)
	{
		if (requestOffset != null && transaction.getRequestBeginTime() != null)
			transaction.setRequestCompleteTime(new Date(transaction.getRequestBeginTime().getTime() + requestOffset));
		if (responseOffset != null && transaction.getRequestCompleteTime() != null)
			transaction.setResponseBeginTime(new Date(transaction.getRequestCompleteTime().getTime() + responseOffset));

		if (endOffset != null && transaction.getEndTime() != null)
		{
			transaction.setResponseBeginTime(new Date(transaction.getEndTime().getTime() - endOffset));
			if (responseOffset != null)
			{
				transaction.setRequestCompleteTime(new Date(transaction.getResponseBeginTime().getTime() - responseOffset));
				if (requestOffset != null)
					transaction.setRequestBeginTime(new Date(transaction.getRequestCompleteTime().getTime() - requestOffset));
			}
		}
	}
}
