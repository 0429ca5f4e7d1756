/*
 * Static helpers that create, decode and PNG-encode bitmaps, plus a bytes-per-pixel lookup. Each
 * helper turns a failure into a null result rather than a thrown error.
 */
package com.nornenex.bookread.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Returns null when allocation fails for any reason, including OutOfMemoryError, so callers
     * must null-check the result.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (Throwable e) {

        }
        return bitmap;
    }

    /**
     * Any config other than ARGB_8888 (4) or ALPHA_8 (1) counts as 2 bytes; e.g. a 100x100
     * ARGB_8888 bitmap takes 100*100*4 = 40000 bytes.
     */
    public static int getBytesPerPixel(Bitmap.Config config){
        int bytesPerPixel = 2;
        // RGB_565 and ARGB_4444 take 2 bytes
        switch (config){
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
        }
        return bytesPerPixel;
    }

    public static Bitmap decodeBytes(byte[] bytes){
        if(bytes == null) return null;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        } catch (OutOfMemoryError error){
            error.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    public static byte[] toPngBytes(Bitmap bitmap){
        if(bitmap == null) return null;
        byte[] bytes = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 10 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG,10,stream);
            bytes = stream.toByteArray();
            stream.close();
        } catch (IOException e){
            e.printStackTrace();
        } catch (OutOfMemoryError error){
            error.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return bytes;
    }
}
