/*
 * Process-wide loader that turns drawable resource ids into bitmaps, serving from its BitmapCache
 * and decoding on a miss. A decoded bitmap is stored under the id's decimal string, the key
 * BitmapCache.get(int) looks up. A failed decode, out-of-memory included, gives null, and put
 * refuses empty keys and null or recycled bitmaps, so nothing is cached on failure and the next
 * call decodes again.
 */
package com.nornenex.bookshelf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.nornenex.app.AppManager;

public class BitmapLoader
{
	private static BitmapLoader instance;
	
	private BitmapCache cache;
	
	private BitmapLoader()
	{
		cache = new BitmapCache();
	}
	
	public static BitmapLoader getInstance()
	{
		if(instance == null)
		{
			synchronized (BitmapLoader.class)
			{
				instance = new BitmapLoader();
			}
		}
		return instance;
	}

	public static boolean isInvalid(Bitmap b)
	{
		return b == null || b.isRecycled();
	}

	public Bitmap getBitmap(int id)
	{
		Bitmap bitmap = cache.get(id);
		if (!isInvalid(bitmap))
		{
			return bitmap;
		}
		
		try {
			bitmap = decodeBitmap(AppManager.getContext().getResources(), id);
			put(String.valueOf(id), bitmap);
		} catch(OutOfMemoryError e) {
			return null;
		}
		return bitmap;
	}
	
	public void put(String path, Bitmap bitmap)
	{
		if (TextUtils.isEmpty(path) || isInvalid(bitmap))
		{
			return;
		}
		
		synchronized (this)
		{
			cache.put(path, bitmap);
		}
	}

	private static Bitmap decodeBitmap(Resources res, int id)
	{
		Bitmap bitmap = null;

		try
		{
			bitmap = BitmapFactory.decodeResource(res, id, null);
		} catch (OutOfMemoryError e)
		{
			bitmap = null;
		} catch (Exception e)
		{
			bitmap = null;
		}
		return bitmap;
	}
}
