/*
 * Handles commands while reading is paused. In voice mode, play only appends the lines and the
 * state stays paused. Otherwise play moves the service to PlayingState and resumes, either by
 * re-reading or through the controller's play-button logic. Stop closes everything.
 */
package com.nornenex.bookread.voice;

import java.util.List;

public class PauseVoiceState extends VoiceStateBase {
    @Override
    public VoiceStatus getStatus() {
        return VoiceStatus.PAUSE;
    }

    @Override
    public void play(VoiceService service, VoiceController util, List<String> pageInfos) {
        // This branch neither changes the state nor notifies the play button. It appends the lines
        // and clears voice mode.
        if (service.isVoiceMode()) {
            util.startSpeaking(pageInfos);
            service.setVoiceMode(false);
        } else {
            service.setPlayState(new PlayingState());
            // When the parameters are changing, the cursor steps back one line and that line is
            // spoken again, instead of taking the resume path.
            if (service.isParamsChanging()) {
                util.drawLines();
                util.startSpeakingInternal();
            } else {
                util.onPlayButtonClick();
            }
            service.setParamsChanging(false);
            notifyPlayButton();
        }
    }

    @Override
    public void stop(VoiceService service, VoiceController util) {
        service.setPlayState(new CloseVoiceState());
        util.onPageReady();
        notifyPlayButton();

    }

}
