/* Stand-in for the Tencent QQ Connect SDK (not served by any registry): outcome of a QQ call. */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
