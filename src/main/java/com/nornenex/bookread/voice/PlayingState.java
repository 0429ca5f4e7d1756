/*
 * The voice-reading state used while speech is playing. It reports PLAY and starts speaking the
 * given lines. On stop or pause it hands the service a new close or pause state before acting on
 * the controller, then calls notifyPlayButton.
 */
package com.nornenex.bookread.voice;

import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;

import java.util.List;

public class PlayingState extends VoiceStateBase {

    private final static LogConfig logger = new LogConfig() {

        @Override
        public String tag() {
            return PlayingState.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    @Override
    public VoiceStatus getStatus() {
        return VoiceStatus.PLAY;
    }

    @Override
    public void stop(VoiceService voiceService, VoiceController voiceController) {
        voiceService.setPlayState(new CloseVoiceState());
        voiceController.onPageReady();
        notifyPlayButton();
    }

    @Override
    public void play(VoiceService voiceService, VoiceController voiceController, List<String> contents) {
        // contents must hold at least one line, since the first one is read for logging.
        Logger.error(logger, "onStartSpeaking-------> " + contents.get(0));
        boolean voicemode = voiceService.isVoiceMode();
        if(voiceService.getResultCode() != 0 && !voicemode) {
            voiceController.setSpeed(0);
        }
        voiceController.startSpeaking(contents, voicemode);
        // Cleared after the start, so voice mode applies to this one startSpeaking call only; the
        // flag was read above before being reset.
        voiceService.setVoiceMode(false);
        notifyPlayButton();
    }

    @Override
    public void pause(VoiceService voiceService, VoiceController voiceController) {
        voiceService.setPlayState(new PauseVoiceState());
        voiceController.release();
        notifyPlayButton();
    }
}
