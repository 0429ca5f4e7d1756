/*
 * Sorts books by UpdateTime, newest first, with the same two patterns and the same outcomes as
 * BookInsertTimeComparator in a different branch layout. A later b2 gives 1, the same minute 0, an
 * unparseable time goes last, and a null book compares equal to anything.
 */
package com.nornenex.bookshelf;

import com.nornenex.account.Logger;
import com.nornenex.app.webservice.Entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class BookUpdateComparator implements Comparator
{
	protected static final Logger.LogConfig log = new Logger.LogConfig()
	{
		@Override
		public String tag()
		{
			return BookUpdateComparator.class.getSimpleName();
		}

		@Override
		public int logLevel()
		{
			return 0;
		}
	};

	@Override
	public int compare(Object object1, Object object2)
	{
		Entity.Book b1 = (Entity.Book) object1;
		Entity.Book b2 = (Entity.Book) object2;
		return compareUpdateTime(b1, b2);
	}

	public int compareUpdateTime(Entity.Book b1, Entity.Book b2)
	{
		if (b1 == null || b2 == null)
		{
			return 0;
		}
		String time1 = b1.UpdateTime;
		String time2 = b2.UpdateTime;
		
		Date dt1 = null;
		Date dt2 = null;

		// Prefix parsing drops any seconds, so two times in the same minute return 0.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			dt1 = df.parse(time1);
		} catch (ParseException e)
		{
			try
			{
				dt1 = df2.parse(time1);
			} catch (ParseException e1)
			{
				e1.printStackTrace();
			}
		}
		try
		{
			dt2 = df.parse(time2);
		} catch (ParseException e)
		{
			try
			{
				dt2 = df2.parse(time2);
			} catch (ParseException e1)
			{
				e1.printStackTrace();
			}
		}

		if (dt1 != null && dt2 != null)
		{
			long diff = dt2.getTime() - dt1.getTime();
			// Only an equal or later b2 returns here. An earlier b2 falls through to the log and
			// -1, the same as an unparseable b2.
			if(diff >= 0)
				return diff > 0 ? 1 : 0;
		}
		else if (dt1 == null)
		{
			// b1 failed both patterns: it goes after a parsed b2, and two failures count as equal.
			return dt2 == null ? 0 : 1;
		}

		Logger.log(log, "compare----dt1,dt2---->" + dt1 + ",  " + dt2);

		return -1;
	}
}
