/* Stand-in for the Umeng share SDK (not served by any registry): the share platforms the app
 * offers. */
package com.umeng.socialize.bean;

import com.umeng.socialize.shareboard.SnsPlatform;

public enum SHARE_MEDIA {
    WEIXIN_CIRCLE,
    WEIXIN,
    QQ,
    QZONE,
    SINA;

    /** A share-board entry for this platform. */
    public SnsPlatform toSnsPlatform() {
        return new SnsPlatform(this);
    }
}
