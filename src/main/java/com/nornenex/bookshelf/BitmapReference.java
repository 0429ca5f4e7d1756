/*
 * Soft reference that BitmapCache stores for each bitmap, registered with the cache's queue so the
 * collector may clear it under memory pressure.
 */
package com.nornenex.bookshelf;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class BitmapReference extends SoftReference<Bitmap>
{
	protected BitmapReference(BitmapCache cache, Bitmap bitmap, ReferenceQueue<? super Bitmap> referenceQueue)
	{
		super(bitmap, referenceQueue);
	}
}
