/* Stand-in for the Tencent Tinker SDK (not served by any registry): installs the Tinker state,
 * sets its log, and receives patches, which this build never applies. */
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.util.TinkerLog;

public class TinkerInstaller {

    private static final String TAG = "Tinker.TinkerInstaller";

    /** Creates the Tinker state for the application with the flags it was started with. */
    public static Tinker install(DefaultApplicationLike applicationLike) {
        Tinker tinker = Tinker.create(applicationLike.getApplication(), applicationLike.getTinkerFlags());
        TinkerLog.i(TAG, "installed, enabled: %b", tinker.isTinkerEnabled());
        return tinker;
    }

    public static void setLogIml(TinkerLog.TinkerLogImp imp) {
        TinkerLog.setTinkerLogImp(imp);
    }

    /** Takes note of a received patch file; this build has no patcher, so it is not applied. */
    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        TinkerLog.w(TAG, "patch %s received, not applied: this build applies no patch", patchLocation);
    }
}
