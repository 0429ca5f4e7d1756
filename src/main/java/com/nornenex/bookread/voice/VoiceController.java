/*
 * Connects the reader to the speech engine. The constructor builds a VoiceParams model, a
 * TtsEngine that calls back into this object, and a VoicePageNavigator that holds the page's
 * lines. As the SpeechCallback, this class gives the engine the model's values as strings and the
 * current line through getEngineName. A completed utterance arrives as onError(null), which
 * advances the navigator and speaks again. This repeats until the lines run out. The state classes
 * drive it through the play, resume and page-ready methods.
 */
package com.nornenex.bookread.voice;

import android.content.Context;

import com.iflytek.cloud.SpeechError;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;
import com.nornenex.account.Logger;

import java.util.ArrayList;
import java.util.List;

public class VoiceController implements SpeechCallback {
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return VoiceController.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private Context context;
    /**
     * The SpeechCallback getters read this model, and setVoiceModel replaces it entirely.
     */
    private VoiceParams model;
    private TtsEngine engine;
    private VoicePageNavigator navigator;
    /**
     * This bean is reused on every getSpeakerOptions call rather than rebuilt.
     */
    private VoiceParamsBean params;

    public VoiceController(Context context, ProgressListener controller) {
        this.context = context;
        model = new VoiceParams();
        params = new VoiceParamsBean();
        engine = new TtsEngine(this.context, controller, this);
        navigator = new VoicePageNavigator(this, controller);
    }

    /**
     * The model is filled before applyParameters so the engine sees the current settings. Pitch
     * 50, stream type 3 and the audio-focus request are fixed values; only voice, speed and volume
     * come from ReaderSettings.
     */
    public void init() {
        model.setEngineType(ReaderSettings.getInstance().getVoiceSpeech());
        model.setSpeed(ReaderSettings.getInstance().getVoiceSpeed());
        model.setVolume(ReaderSettings.getInstance().getVoiceVolume());
        model.setPitch(50);
        model.setStreamType(3);
        model.setRequestAudioFocus(true);
        engine.applyParameters();
    }

    /**
     * This only pauses the engine. Releasing the engine and clearing the lines happens in
     * onPageReady.
     */
    public void release() {

        engine.pause();
    }

    public void onPlayButtonClick() {
        if (navigator.isReversed() && !firstRun) {
            int index = navigator.getPageIndexValue();
            navigator.setPageIndex(index);
            startSpeakingInternal();
        } else {
            engine.resume();
        }
    }

    /**
     * Speed and voice name are refreshed from settings. A PlaybackState is built for each engine
     * voice, and only the one whose name equals the selected voice is marked playing. If the
     * engine returns no voices, the bean keeps its earlier segments.
     */
    public VoiceParamsBean getSpeakerOptions() {
        params.setSpeed(ReaderSettings.getInstance().getVoiceSpeed());
        params.setVoiceName(ReaderSettings.getInstance().getVoiceSpeech());
        List<VoiceItem> list = engine.getVoices();
        ArrayList<PlaybackState> segments = new ArrayList<PlaybackState>();
        if (list != null && !list.isEmpty()) {
            for (VoiceItem item1 : list) {
                PlaybackState item = new PlaybackState();
                item.setSubtitle(item1.getNickname());
                item.setTitle(item1.getName());
                if (item1.getName().equals(params.getVoiceName())) {
                    item.setPlaying(true);
                } else {
                    item.setPlaying(false);
                }

                segments.add(item);
            }
            params.setSegments(segments);
        }
        return params;
    }

    public void onPageLoadEnd() {
        navigator.loadNextPage();
    }

    /**
     * Used by stop in both shown states. It releases the engine and drops the line list, setting
     * the cursor and count back to 0.
     */
    public void onPageReady() {
        engine.release();
        navigator.clearPages();
    }

    public void onPreChapter() {
        stopSpeakingIfNeeded();
        navigator.jumpPreChapter();
    }

    public void onNextChapter() {
        stopSpeakingIfNeeded();
        navigator.jumpNextChapter();
    }

    public void onPageFinished() {
        navigator.requestPageContent();
    }

    /**
     * This only steps the navigator's cursor back one line, clamped at 0, so the next
     * startSpeakingInternal speaks the previous line again.
     */
    public void drawLines() {
        navigator.decrementPageIndex();
    }

    /**
     * This sets the reversed flag and appends to the existing list. It has no effect on the lines
     * when the navigator holds none, and it never starts the engine.
     */
    public void startSpeaking(List<String> pageInfos) {
        navigator.setReversed(true);
        navigator.appendPageLines(pageInfos);
    }

    /**
     * pageInfos must be non-empty because of the log call. With hasLine, the lines are appended,
     * the cursor is set to 1, and speaking starts only if the engine is idle. Without it, the list
     * is replaced and reading starts at the current cursor, which is 0 after onPageReady.
     */
    public void startSpeaking(List<String> pageInfos, boolean hasLine) {
        Logger.debug(logger, "startSpeaking-------> " + hasLine + "--" + pageInfos.get(0));
        if (hasLine) {
            startSpeaking(pageInfos);
            navigator.setPageIndex(1);
            if (!engine.isSpeaking()) {
                navigator.drawNextSelectLine();
                engine.startSpeaking();
            }
        } else {
            navigator.setReversed(false);
            navigator.setPageLines(pageInfos);
            navigator.drawNextSelectLine();
            engine.startSpeaking();
        }
    }

    /**
     * This passes the value straight to the navigator as its line cursor.
     */
    public void setSpeed(int speed) {
        navigator.setPageIndex(speed);
    }

    public void resumeSpeaking() {
        engine.initSynthesizer();
    }

    public VoiceParams getVoiceModel() {
        return this.model;
    }

    public void setVoiceModel(VoiceParams model) {
        this.model = model;
    }

    /**
     * drawNextSelectLine must run first. It stores the line in the model through onResult, which
     * the engine then reads through getEngineName.
     */
    public void startSpeakingInternal() {
        Logger.info(logger, "startSpeaking-------->>>>>>>>>>>>>");
        navigator.drawNextSelectLine();
        engine.startSpeaking();
    }

    public void stopSpeakingIfNeeded() {

        engine.stop();
    }

    /**
     * These getters each return a model field as a string. getLanguage gives the speed, getPitch
     * the pitch, getRole the stream type, and getVoiceId the focus flag as "true" or "false".
     */
    @Override
    public String getVoiceName() {
        return model.getEngineType();
    }

    @Override
    public String getLanguage() {
        return String.valueOf(model.getSpeed());
    }

    @Override
    public String getPitch() {
        return String.valueOf(model.getPitch());
    }

    @Override
    public String getText() {
        // Numeric model fields are handed over as strings, so volume 50 becomes "50".
        return String.valueOf(model.getVolume());
    }

    @Override
    public String getRole() {
        return String.valueOf(model.getStreamType());
    }

    @Override
    public String getVoiceId() {
        return String.valueOf(model.isRequestAudioFocus());
    }

    /**
     * This starts true. After each finished utterance, it holds whether another line was found,
     * and onPlayButtonClick reads it.
     */
    private boolean firstRun = true;

    @Override
    public void onError(SpeechError error) {
        // A null error means the utterance finished. The next line is loaded and spoken only if
        // one exists. A non-null error is only logged, so reading stops there.
        if (error == null) {
            Logger.verbose(logger, "播放完成");
            firstRun = navigator.drawNextSelectLine();
            Logger.verbose(logger, "是否读完：" + firstRun);
            if (firstRun) {
                engine.startSpeaking();
            }
        } else {
            Logger.verbose(logger, "error=" + error.getPlainDescription(true));
        }

    }

    @Override
    public String getEngineName() {
        // When the content is null or empty, a fixed fallback message is stored in the model.
        // Later calls return that message until onResult replaces it.
        if (model.getContent() == null || model.getContent().length() <= 0) {
            model.setContent("内容读取失败！");
        }
        return model.getContent();
    }

    @Override
    public void onResult(String result) {
        model.setContent(result);
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(int totalLength, int percent, int currentLength) {

    }

    /**
     * These engine callbacks only log.
     */
    @Override
    public void onPause() {
        Logger.verbose(logger, "开始播放");
    }

    @Override
    public void onSpeakBegin() {
        Logger.verbose(logger, "暂停播放");
    }

    @Override
    public void onResume() {
        Logger.verbose(logger, "继续播放");
    }

}
