/*
 * Handles commands while voice reading is closed. When play gets a non-empty line list, it
 * switches the service to PlayingState, starts reading that list from scratch and posts a
 * play-button event. When stop is called, it releases the engine and clears the lines.
 */
package com.nornenex.bookread.voice;

import com.nornenex.account.Logger;

import java.util.List;

public class CloseVoiceState extends VoiceStateBase {
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return "OnOperationCloseListener";
        }
    };

    @Override
    public VoiceStatus getStatus() {
        return VoiceStatus.CLOSE;
    }

    @Override
    public void play(VoiceService service,VoiceController util, List<String> pageInfos) {
        // The empty check is required, because VoiceController.startSpeaking logs pageInfos.get(0)
        // and would throw on an empty list.
        if (pageInfos == null || pageInfos.size() == 0) {
            return;
        }
        Logger.debug(logger, "onStartSpeaking-------> " + pageInfos.get(0));
        service.setPlayState(new PlayingState());
        // Passing false replaces the navigator's line list and clears its reversed flag, rather
        // than appending.
        util.startSpeaking(pageInfos,false);
        notifyPlayButton();
    }

    @Override
    public void stop(VoiceService service,VoiceController util) {
        util.onPageReady();
    }

}
