/* Stand-in for the Umeng push SDK (not served by any registry): holds the alias callback type. */
package com.umeng.message;

public class UTrack {

    /** Result of an alias call. */
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
