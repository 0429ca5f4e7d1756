/* Stand-in for the iflytek speech SDK (not served by any registry): the engine's entry point,
 * holding the parameters it was created with. The engine (SpeechSynthesizer) is part of this
 * stand-in, so it is always installed and there is no component to download. */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final Map<String, String> parameters = new HashMap<String, String>();

    private SpeechUtility(String params) {
        // "key=value,key=value"
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    /** The utility createUtility made, or null before it. */
    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    /** Always true: the engine is part of this build. */
    public boolean checkServiceInstalled() {
        return true;
    }

    /**
     * The value given for key at createUtility, or null; "tts" is the engine's speakers as the
     * engine lists them, {"result":{"tts":[{"nickname":...,"name":...}]}}.
     */
    public String getParameter(String key) {
        if ("tts".equals(key) && !parameters.containsKey(key)) {
            return "{\"result\":{\"tts\":[{\"nickname\":\"小燕\",\"name\":\"xiaoyan\"},"
                    + "{\"nickname\":\"小峰\",\"name\":\"xiaofeng\"}]}}";
        }
        return parameters.get(key);
    }

    /** Null: the engine is part of this build, there is no component to download. */
    public String getComponentUrl() {
        return null;
    }
}
