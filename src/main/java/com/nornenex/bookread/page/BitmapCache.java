/*
 * Keeps a small process-wide pool of page-sized bitmaps for the reader, held through weak
 * references so the garbage collector can reclaim ones nobody uses. getBitmapList clears the
 * paused flag and cancels any pending trim. It then returns two bitmaps of the requested size,
 * reusing live slots and recreating cleared, recycled or wrongly sized ones. While paused,
 * clearCacheIfNeed recycles and drops the slots beyond maxCacheSize, starting from the end of the
 * list.
 */
package com.nornenex.bookread.page;

import android.graphics.Bitmap;

import com.nornenex.app.AppManager;
import com.nornenex.account.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitmapCache {

    protected static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return BitmapCache.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Created lazily by getInstance under the class lock; the public constructor can still make
     * separate pools that share no bitmaps.
     */
    private static BitmapCache instance;
    /**
     * Number of slots a trim keeps; setMaxCacheSize holds it within 0 to 3.
     */
    private int maxCacheSize = 2;
    private final List<WeakReference<Bitmap>> bitmaps = new ArrayList<WeakReference<Bitmap>>();
    /**
     * Set by setPaused and cleared at the start of every fill; a trim does nothing while it is
     * false.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    public static BitmapCache getInstance() {
        synchronized (BitmapCache.class) {
            if (instance == null) {
                instance = new BitmapCache();
            }
            return instance;
        }
    }

    public BitmapCache() {

    }

    private Bitmap createBitmap(int pageWidth, int pageHeight, Bitmap.Config config) {
        return Bitmap.createBitmap(pageWidth, pageHeight, config);
    }

    public void setPaused(boolean pause) {
        Logger.log(logger, "setHasPaused===true");
        paused.set(pause);
    }

    /**
     * Out-of-range sizes are clamped, not rejected: -1 becomes 0 and 5 becomes 3.
     */
    public void setMaxCacheSize(int maxSize) {
        if (maxSize < 0) {
            maxSize = 0;
        } else if (maxSize > 3) {
            maxSize = 3;
        }
        this.maxCacheSize = maxSize;
    }

    public List<Bitmap> getBitmapList(int pageWidth, int pageHeight, Bitmap.Config config) {
        synchronized (this) {
            // Asks for exactly two bitmaps without alpha; the lock on this instance keeps two
            // callers from growing or refilling the list at the same time.
            return fillBitmapList(pageWidth, pageHeight, config, 2, false);
        }
    }

    private void clearCacheIfNeed() {
        if (!paused.get()) {
            return;
        }
        try {
            int size = bitmaps.size();
            Logger.log(logger, "clearCacheIfNeed----1111111111----->size=" + size);
            // Removes from the last index down so the lower indices stay valid: with 4 slots and a
            // limit of 2, index 3 and then index 2 are recycled and removed.
            if (size > maxCacheSize) {
                for (int i = size - 1; i >= maxCacheSize; i--) {
                    Bitmap bitmap = bitmaps.get(i).get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmaps.remove(i);
                }
                Logger.log(logger, "clearCacheIfNeed----2222222222----->size=" + bitmaps.size());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the trim so it can be posted to the app handler and cancelled by fillBitmapList.
     */
    private Runnable clearCacheTask = new Runnable() {

        @Override
        public void run() {
            clearCacheIfNeed();
        }
    };

    private List<Bitmap> fillBitmapList(int pageWidth, int pageHeight,
            Bitmap.Config config, int length, boolean hasAlpha) {
        Logger.log(logger, "getBitmapList----1111111111----->start");
        // Cancels a pending trim first so it cannot recycle bitmaps that are about to be handed to
        // the caller.
        AppManager.getHandler().removeCallbacks(clearCacheTask);
        setPaused(false);
        int count = bitmaps.size();
        Logger.log(logger, "getBitmapList----2222222222----->currentSize=" + count + ":::" + length);
        // Only new entries use the given config. An existing live bitmap of the given size is
        // returned as it is.
        if (count < length) {
            for (int i = count; i < length; i++) {
                bitmaps.add(new WeakReference<Bitmap>(createBitmap(pageWidth, pageHeight, config)));
            }
        }
        List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        for (int i = 0; i < length; i++) {
            Bitmap bitmap = bitmaps.get(i).get();
            // A cleared, recycled or differently sized slot is refilled in place.
            if (bitmap == null || bitmap.isRecycled()
                    || bitmap.getWidth() != pageWidth || bitmap.getHeight() != pageHeight) {
                Logger.log(logger, "getBitmapList----333333333----->bitmap is null");
                bitmap = createBitmap(pageWidth, pageHeight, config);
                WeakReference<Bitmap> reference = new WeakReference<Bitmap>(bitmap);
                bitmaps.set(i, reference);
            }
            // Also applied to reused bitmaps, so each call resets alpha to the requested setting.
            bitmap.setHasAlpha(hasAlpha);
            bitmapList.add(bitmap);
        }
        Logger.log(logger, "getBitmapList----444444444----->end");
        return bitmapList;
    }
}
