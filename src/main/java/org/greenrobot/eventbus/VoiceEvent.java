package org.greenrobot.eventbus;

/**
 * Event of the listen-to-book feature: the code names the action (VoiceConstants), the index is
 * the line to highlight for "drawSlectLines", and the error type says why a page could not be read
 * for "loadPageEnd" ("normal", "loading", "loadError", "login_phone", "pay").
 */
public class VoiceEvent extends BaseEvent {

    private String code;

    private int index;

    private String errorType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
