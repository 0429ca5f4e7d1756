/*
 * Gives play, pause and stop empty bodies, so a subclass overrides only the commands it handles.
 * For example, neither shown state overrides pause, so pausing in them does nothing.
 * notifyPlayButton posts an ACTION_NOTIFY_PLAY_BUTTON VoiceEvent for listeners after a state
 * change.
 */
package com.nornenex.bookread.voice;

import java.util.List;

import org.greenrobot.eventbus.EventBusWrapper;
import org.greenrobot.eventbus.VoiceEvent;

public abstract class VoiceStateBase implements VoiceState {
    @Override
    public void play(VoiceService service,VoiceController controller, List<String> pageInfos) {

    }

    @Override
    public void pause(VoiceService service,VoiceController controller) {

    }

    @Override
    public void stop(VoiceService service,VoiceController controller) {

    }

    protected void notifyPlayButton(){
        VoiceEvent event = new VoiceEvent();
        event.setCode(VoiceConstants.ACTION_NOTIFY_PLAY_BUTTON);
        EventBusWrapper.post(event);
    }

}
