/* Stand-in for the Tencent Tinker SDK (not served by any registry): loads a native library.
 * No patch is ever applied, so there is no patched copy and the library comes from the
 * library path. */
package com.tencent.tinker.lib.library;

import android.content.Context;

public class TinkerLoadLibrary {

    /** Loads lib{libName}.so by name from the library path (System.loadLibrary). */
    public static void loadArmLibrary(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
