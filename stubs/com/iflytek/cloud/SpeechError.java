/* Stand-in for the iflytek speech SDK (not served by any registry): an error of the engine. */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    /** The description, followed by the code when showCode is true. */
    public String getPlainDescription(boolean showCode) {
        return showCode ? getMessage() + " (" + errorCode + ")" : getMessage();
    }
}
