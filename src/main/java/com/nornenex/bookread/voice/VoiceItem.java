/*
 * Models one synthesizer voice as a nickname and name pair, and parses the SDK's tts parameter
 * JSON into a list of them.
 */
package com.nornenex.bookread.voice;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 声音音色
 */
public class VoiceItem {
    private String nickname;
    private String name;


    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null for null or empty input; otherwise a list, empty when result or result.tts is
     * missing or the JSON is malformed. Example: {"result":{"tts":[{"nickname":"A","name":"a"}]}}
     * gives one item with nickname A and name a, and keys missing from an entry become empty
     * strings through optString.
     */
    public static List<VoiceItem> parseVoices(String tts) {
        if (TextUtils.isEmpty(tts)) {
            return null;
        }
        List<VoiceItem> voiceItems = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(tts);
            JSONObject result = jsonObject.optJSONObject("result");
            if (result != null) {
                JSONArray ttsArray = result.optJSONArray("tts");
                if (ttsArray != null) {
                    int length = ttsArray.length();
                    if (length != 0) {
                        for (int i = 0; i < length; i++) {
                            VoiceItem item = new VoiceItem();
                            JSONObject jsonItem = (JSONObject) ttsArray.get(i);
                            item.setNickname(jsonItem.optString("nickname"));
                            item.setName(jsonItem.optString("name"));
                            voiceItems.add(item);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // The error is only printed; entries parsed before it stay in the returned list.
            e.printStackTrace();
        }
        return voiceItems;
    }
}
