/*
 * Defines one state of voice reading. play, pause and stop each receive the service and controller
 * they act on, and getStatus reports which VoiceStatus the state stands for.
 */
package com.nornenex.bookread.voice;

import java.util.List;

public interface VoiceState {
    void play(VoiceService service, VoiceController util, List<String> pageInfos);

    void pause(VoiceService service, VoiceController util);

    void stop(VoiceService service, VoiceController util);

    VoiceStatus getStatus();
}
