/* Stand-in for the Tencent Tinker SDK (not served by any registry): loads a native library.
 * No patch is ever applied, so there is no patched copy and the library comes from the
 * library path. */
package com.tencent.tinker.lib.library;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TinkerLoadLibrary {

    /**
     * Loads lib{libName}.so by name from the library path (System.loadLibrary). A JVM that hosts
     * the app more than once (a test host gives each its own class loader) can bind one library
     * file to one class loader only: the others load a copy of the file by path, as Tinker loads
     * a patch's copy of a library.
     */
    public static void loadArmLibrary(Context context, String libName) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            String fileName = System.mapLibraryName(libName);
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                File lib = new File(dir, fileName);
                if (lib.isFile()) {
                    try {
                        File copy = File.createTempFile("lib" + libName, ".so");
                        copy.deleteOnExit();
                        Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        System.load(copy.getAbsolutePath());
                        return;
                    } catch (IOException io) {
                        break;
                    }
                }
            }
            throw e;
        }
    }
}
