/* Stand-in for the Umeng share SDK (not served by any registry): takes the activity results of
 * platform apps. This build starts no platform app, so there is none to finish. */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** No share is waiting for a platform app's reply, so the result is not for us. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
