/*
 * Plain mutable holder for speech synthesis settings plus the line being spoken, with getters and
 * setters only. Nothing is validated or defaulted, so unset numbers read 0, requestAudioFocus
 * reads false and the strings read null.
 */
package com.nornenex.bookread.voice;

public class VoiceParams {

    /**
     * 发音人名称
     **/
    private String voiceName;

    /**
     * 引擎类型
     **/
    private String engineType;

    /**
     * 音量
     **/
    private int volume;

    /**
     * 语速
     **/
    private int speed;

    /**
     * 音调
     **/
    private int pitch;


    /**
     * Stored as given; no range checking is done for this or for the other numeric settings.
     */
    private int streamType;

    private boolean requestAudioFocus;

    /**
     * The line being spoken.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isRequestAudioFocus() {
        return requestAudioFocus;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setRequestAudioFocus(boolean requestAudioFocus) {
        this.requestAudioFocus = requestAudioFocus;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }
}
