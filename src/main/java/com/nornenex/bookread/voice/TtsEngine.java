/*
 * Wraps the speech SDK's SpeechSynthesizer. The constructor only builds the listeners and stores
 * the context, status callback and model. initSynthesizer must run next to create the synthesizer,
 * which pause, resume, stop, isSpeaking and startSpeaking all dereference. Status goes to
 * ProgressListener.onProgress as integer codes, synthesis events go to the SpeechCallback model,
 * and getVoices reads SpeechUtility directly without the synthesizer.
 */
package com.nornenex.bookread.voice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;

import java.util.List;

public class TtsEngine {

    private final static LogConfig logger = new LogConfig() {

        @Override
        public String tag() {
            return TtsEngine.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };


    private SpeechSynthesizer synthesizer;

    private InitListener initListener;

    private SynthesizerListener synthesizerListener;

    // 接收初始化及播放结果码
    private ProgressListener callback;

    private Context context;

    private SpeechCallback model;

    /**
     * Nothing is created in the SDK here; the listeners are plain objects that initSynthesizer and
     * startSpeaking hand to the synthesizer later.
     */
    public TtsEngine(Context context, ProgressListener callback, SpeechCallback model) {
        initListener = new InitListener() {

            @Override
            public void onInit(int code) {
                Logger.debug(logger, "InitListener init() code = " + code);

                if (hasCallback()) {
                    // Success code 0 is reported as 20600 and any other code is passed through
                    // unchanged, so a caller sees 20600 rather than 0 for a good init.
                    if (0 == code) {
                        Logger.debug(logger, "初始化成功,code=" + code);
                        TtsEngine.this.callback.onProgress(20600);
                    } else {
                        TtsEngine.this.callback.onProgress(code);
                        Logger.debug(logger, "初始化失败,错误码: " + code);
                    }
                }
            }
        };
        synthesizerListener = new SynthesizerListener() {

            @Override
            public void onSpeakBegin() {
                TtsEngine.this.model.onPause();
            }

            @Override
            public void onSpeakPaused() {
                TtsEngine.this.model.onSpeakBegin();
            }

            @Override
            public void onSpeakResumed() {
                TtsEngine.this.model.onResume();
            }

            // Buffering progress and generic events are ignored; only speak progress reaches the
            // model.
            @Override
            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

            }

            @Override
            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                TtsEngine.this.model.onProgress(percent, beginPos, endPos);
            }

            @Override
            public void onCompleted(SpeechError error) {
                TtsEngine.this.model.onError(error);
            }

            @Override
            public void onEvent(int id, int arg1, int arg2, Bundle obj) {

            }
        };

        this.context = context;
        this.callback = callback;
        this.model = model;
    }


    private boolean hasCallback() {
        return callback != null;
    }

    public void pause() {
        synthesizer.pauseSpeaking();
    }

    public void resume() {
        synthesizer.resumeSpeaking();
    }

    public void stop() {
        synthesizer.stopSpeaking();
    }

    /**
     * Checks for a null synthesizer, so it can run even when initSynthesizer found no service;
     * speech is stopped before the synthesizer is destroyed.
     */
    public void release() {
        Logger.warn(logger, "VoiceSDKModel已经销毁");
        initListener = null;
        if (synthesizer != null) {
            stop();
            synthesizer.destroy();
        }
    }

    public boolean isSpeaking() {
        return synthesizer.isSpeaking();
    }

    public List<VoiceItem> getVoices() {
        // Returns null when the SDK's tts parameter is empty, otherwise whatever parseVoices
        // extracts, possibly an empty list.
        return VoiceItem.parseVoices(SpeechUtility.getUtility().getParameter("tts"));
    }

    /**
     * Every parameter is read from the model again on each call, so changes there take effect on
     * the next startSpeaking.
     */
    protected void applyParameters() {
        synthesizer.setParameter("params", null);
        synthesizer.setParameter("engine_type", "local");
        synthesizer.setParameter("voice_name", model.getVoiceName());
        synthesizer.setParameter("speed", model.getLanguage());
        synthesizer.setParameter("pitch", model.getPitch());
        synthesizer.setParameter("volume", model.getText());
        synthesizer.setParameter("stream_type", model.getRole());
        // 设置播放合成音频打断音乐播放
        synthesizer.setParameter("request_audio_focus", model.getVoiceId());
    }

    /**
     * Creates the synthesizer only when the speech service is installed; otherwise it stays null.
     * Codes are reported in order: 20605 first when the tts parameter contains 20004, then 20602
     * if installed or 20603 if not, and the same flag is returned.
     */
    protected boolean initSynthesizer() {
        boolean isInstalled = SpeechUtility.getUtility().checkServiceInstalled();
        // 初始化合成对象
        if (isInstalled) {
            synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
            String unInstallContent = SpeechUtility.getUtility().getParameter("tts");
            if (!TextUtils.isEmpty(unInstallContent) && unInstallContent.contains("20004")) {
                callback.onProgress(20605);
            }
        }
        if (hasCallback()) {
            int resCode = isInstalled ? 20602 : 20603;
            callback.onProgress(resCode);
        }
        return isInstalled;
    }

    public void startSpeaking() {
        Logger.error(logger, "startSpeaking-------->>>>>>>>>>>>>");
        applyParameters();
        // A running utterance is stopped first, so the new text replaces it instead of
        // overlapping.
        if (isSpeaking()) {
            stop();
        }
        Logger.debug(logger, "play: content=" + model.getEngineName());
        int code = synthesizer.startSpeaking(model.getEngineName(), synthesizerListener);
        Logger.debug(logger, "play: code=" + code);
        if (!hasCallback()) {
            return;
        }
        // Start codes are remapped: 21001 becomes 20603, the same code initSynthesizer reports for
        // a missing service, and 21003 becomes 20601. Anything else, 0 included, is forwarded as
        // is.
        switch (code) {
            case 21001:
                Logger.debug(logger, "未安装语音插件");
                callback.onProgress(20603);
                break;
            case 21003:
                callback.onProgress(20601);
                break;
            default:
                callback.onProgress(code);
                break;
        }
    }
}
