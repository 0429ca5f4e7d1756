/*
 * Keeps bitmaps under string keys through soft references, so the collector can reclaim them when
 * memory runs low and callers must handle a miss. get returns null for an absent key, a cleared
 * reference or a recycled bitmap, and int ids map to their decimal string. recycle frees one
 * bitmap and drops its entry.
 */
package com.nornenex.bookshelf;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.util.Hashtable;

public class BitmapCache 
{
	private Hashtable<String, BitmapReference> cache;
	private ReferenceQueue<Bitmap> referenceQueue;

	public BitmapCache() 
	{
		cache = new Hashtable<String, BitmapReference>();
		referenceQueue = new ReferenceQueue<Bitmap>();
	}

	public Bitmap get(int bitmapId) 
	{
		return get(String.valueOf(bitmapId));
	}

	public Bitmap get(String path) 
	{
		BitmapReference ref;
		try 
		{
			// Hashtable rejects a null key with NullPointerException; this catch turns that case
			// into a miss.
			ref = cache.get(path);
		}
		catch (Exception e) 
		{
			// don't let this crash app
			return null;
		}
		Bitmap bitmap = null;
		if (ref != null) 
			bitmap = ref.get();
		// the soft reference may already have been cleared or the bitmap recycled
		if (bitmap != null) 
		{
			try
			{
				if (bitmap.isRecycled())
					bitmap = null;
			}
			catch (Exception e)
			{
				return bitmap;
			}
		}
		return bitmap;
	}

	public void put(String path, Bitmap bitmap) 
	{
		BitmapReference reference = new BitmapReference(this, bitmap, referenceQueue);
		cache.put(path, reference);
	}

	public void recycle(String path)
	{
		if(path == null || path.equals(""))
		{
			return;
		}
		BitmapReference reference = cache.get(path);
		if(reference == null)
		{
			return;
		}
		
		try
		{
			Bitmap bitmap = reference.get();
			if (!bitmap.isRecycled())
				bitmap.recycle();
			cache.remove(path);
		} 
		catch (Exception e)
		{
			// avoid crash
		}
	}
}
