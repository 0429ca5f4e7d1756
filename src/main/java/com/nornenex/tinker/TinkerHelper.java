package com.nornenex.tinker;

import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Tinker 初始化: install, set up, enable, then load a received patch, in the order
 * ReadApplicationLike.onBaseContextAttached calls them.
 */
public class TinkerHelper {

    private static final String TAG = "Tinker.TinkerHelper";

    private static DefaultApplicationLike applicationLike;

    private static boolean installed = false;

    private static boolean enabled = true;

    /**
     * Installs Tinker once for the application; later calls are ignored.
     */
    public static void installTinker(DefaultApplicationLike like) {
        if (installed) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        applicationLike = like;
        TinkerInstaller.install(like);
        installed = true;
    }

    /**
     * Makes the directory that received patches go to.
     */
    public static void setupTinker() {
        if (!installed) {
            TinkerLog.w(TAG, "setup tinker before install, ignore");
            return;
        }
        Tinker tinker = Tinker.with(applicationLike.getApplication());
        if (!tinker.getPatchDirectory().exists() && !tinker.getPatchDirectory().mkdirs()) {
            TinkerLog.w(TAG, "cannot create patch directory %s", tinker.getPatchDirectory());
        }
    }

    /**
     * A disabled Tinker loads no patch.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
        if (!enable && installed) {
            Tinker.with(applicationLike.getApplication()).setTinkerDisable();
        }
    }

    /**
     * Logs whether a patch is loaded for this start.
     */
    public static void loadPatch(DefaultApplicationLike like) {
        Tinker tinker = Tinker.with(like.getApplication());
        if (!enabled || !tinker.isTinkerEnabled()) {
            TinkerLog.i(TAG, "tinker is disabled, no patch loaded");
            return;
        }
        TinkerLog.i(TAG, "patch loaded: %b", tinker.isTinkerLoaded());
    }
}
