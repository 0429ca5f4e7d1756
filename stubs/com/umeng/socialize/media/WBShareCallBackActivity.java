/* Stand-in for the Umeng share SDK (not served by any registry): the screen Weibo returns to
 * after a share. This build shares through no platform, so there is no reply to take: it closes. */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
