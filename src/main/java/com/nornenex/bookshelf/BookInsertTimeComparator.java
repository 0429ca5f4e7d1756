/*
 * Sorts books by InsertTime, newest first: the result is positive when b2 is later, so b2 goes
 * before b1. Each time is parsed to minute precision with a seconds pattern as fallback; a time
 * that neither pattern parses goes last, and a null book compares equal to anything.
 */
package com.nornenex.bookshelf;

import com.nornenex.account.Logger;
import com.nornenex.app.webservice.Entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class BookInsertTimeComparator implements Comparator 
{
	protected static final Logger.LogConfig log = new Logger.LogConfig() {
		
		@Override
		public String tag() {
			return BookInsertTimeComparator.class.getSimpleName();
		}
		
		@Override
		public int logLevel() {
			return 0;
		}
	};
	
	@Override
	public int compare(Object object1, Object object2) 
	{
		Entity.Book b1 = (Entity.Book) object1;
		Entity.Book b2 = (Entity.Book) object2;
		return compareInsertTime(b1, b2);
	}
	
	public int compareInsertTime(Entity.Book b1, Entity.Book b2) 
	{
		if(b1 == null || b2 == null)
		{
			return 0;
		}
		String time1 = b1.InsertTime;
		String time2 = b2.InsertTime;
		
		Date dt1 = null;
		Date dt2 = null;

		// parse(String) needs only a matching prefix, so a value with seconds already parses with
		// this pattern and its seconds are dropped; two times in the same minute compare equal.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try 
		{
			dt1 = df.parse(time1);
		}
		catch (ParseException e) 
		{
			try 
			{
				dt1 = df2.parse(time1);
			}
			catch (ParseException e1) 
			{
				e1.printStackTrace();
			}
		}
		try
		{
			dt2 = df.parse(time2);
		}
		catch (ParseException e)
		{
			try
			{
				dt2 = df2.parse(time2);
			}
			catch (ParseException e1)
			{
				e1.printStackTrace();
			}
		}

		if (dt1 != null && dt2 != null) 
		{
			// Example: b2 one minute after b1 gives diff 60000 and so 1; the reverse order gives
			// -1.
			long diff = dt2.getTime() - dt1.getTime();
			if(diff < 0)
				return -1;
			return diff > 0 ? 1 : 0;
		}
		// Reached when either time fails both patterns; the unparsed one is placed last.
		if (dt1 == null && dt2 == null)
			return 0;
		return dt1 == null ? 1 : -1;
	}
}
