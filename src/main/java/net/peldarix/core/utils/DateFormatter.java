/*
 * Lazily created singleton that turns a Unix timestamp in seconds into the medium date and short
 * time, both in GMT and joined by a space.
 */
package net.peldarix.core.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter 
{
	private static final String DATE_TIME_SEPARATOR = " ";
	private static final int SECOND_TO_MILLISECOND = 1000;
	
	private static DateFormatter s_instance = null;
	
	private DateFormat m_dateFormatMedium;
	private DateFormat m_dateFormatShort;
	
	private DateFormatter()
	{
		m_dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
		m_dateFormatMedium.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		m_dateFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT);
		m_dateFormatShort.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}
	
	public static DateFormatter getInstance()
	{
		if(s_instance == null)
			s_instance = new DateFormatter();
		
		return s_instance;
	}
	
	public String format(long timeStamp)
	{
		// The input is in seconds. For example, 86400 becomes 86400000 ms, which is 2 January 1970
		// 00:00 GMT.
		Date date = new Date(timeStamp * SECOND_TO_MILLISECOND);
		// The same Date is formatted twice, with the locale's default patterns, and the two parts
		// are joined with one space.
		return new StringBuilder().append(m_dateFormatMedium.format(date)).append(DATE_TIME_SEPARATOR).append(m_dateFormatShort.format(date)).toString();
	}
}
