/* Stand-in for the Umeng push SDK (not served by any registry): the push entry point. This build
 * has no push service: registration, aliases and tags report failure, and no message arrives. */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {

    private static PushAgent instance;

    private final TagManager tagManager = new TagManager();

    /** Where received messages would go; none arrives in this build. */
    private UmengMessageHandler messageHandler;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    /** Reports failure: there is no push service to register the device with. */
    public void register(IUmengRegisterCallback callback) {
        if (callback != null) {
            callback.onFailure("-1", "no push service");
        }
    }

    /** Nothing to report the start to. */
    public void onAppStart() {
    }

    /** Reports failure: there is no push service to store the alias. */
    public void addAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
        if (callBack != null) {
            callBack.onMessage(false, "no push service");
        }
    }

    public TagManager getTagManager() {
        return tagManager;
    }
}
