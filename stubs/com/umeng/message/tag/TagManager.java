/* Stand-in for the Umeng push SDK (not served by any registry): device tags. With no push service
 * in this build no tag is stored, and each call reports failure. */
package com.umeng.message.tag;

import com.umeng.message.common.inter.ITagManager;

public class TagManager implements ITagManager {

    /** Result of a tag call. */
    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    @Override
    public void addTags(TCallBack callBack, String... tags) {
        if (callBack != null) {
            callBack.onMessage(false, new ITagManager.Result("fail", "no push service"));
        }
    }
}
