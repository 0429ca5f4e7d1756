/* Stand-in for the Tencent Tinker SDK (not served by any registry): the per-process Tinker
 * state. No patch is ever applied, so isTinkerLoaded is always false. */
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import java.io.File;

public class Tinker {

    private static Tinker sInstance;

    private final Context context;
    private final File patchDirectory;
    private int tinkerFlags;
    private final TinkerLoadResult loadResult = new TinkerLoadResult();

    private Tinker(Context context, int tinkerFlags) {
        this.context = context;
        this.tinkerFlags = tinkerFlags;
        this.patchDirectory = new File(context.getFilesDir(), "tinker");
    }

    /** Creates the one instance with the given flags (TinkerInstaller.install). */
    static synchronized Tinker create(Context context, int tinkerFlags) {
        if (sInstance == null) {
            sInstance = new Tinker(context, tinkerFlags);
        }
        return sInstance;
    }

    /** The one instance; created disabled (flags 0) when nothing installed it first. */
    public static Tinker with(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return create(context, 0);
    }

    public Context getContext() {
        return context;
    }

    public boolean isTinkerEnabled() {
        return tinkerFlags != 0;
    }

    public void setTinkerDisable() {
        tinkerFlags = 0;
    }

    /** Always false: this build applies no patch. */
    public boolean isTinkerLoaded() {
        return false;
    }

    public TinkerLoadResult getTinkerLoadResultIfPresent() {
        return loadResult;
    }

    /** Directory that would hold received patches. */
    public File getPatchDirectory() {
        return patchDirectory;
    }

    /** Space the patch directory takes, in kilobytes. */
    public long getTinkerRomSpace() {
        return sizeOf(patchDirectory) / 1024;
    }

    private static long sizeOf(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
