/*
 * Declares callbacks for speech playback events (resume, pause, start, progress, result, error)
 * plus getters supplying the voice, engine, text, role, language, pitch and voice id.
 */
package com.nornenex.bookread.voice;

import com.iflytek.cloud.SpeechError;

public interface SpeechCallback {

    void onResume();

    void onPause();

    void onSpeakBegin();

    void onProgress(int percent, int beginPos, int endPos);

    void onResult(String result);

    void onError(SpeechError error);

    String getVoiceName();

    String getEngineName();

    String getText();

    String getRole();

    String getLanguage();

    String getPitch();

    String getVoiceId();
}
