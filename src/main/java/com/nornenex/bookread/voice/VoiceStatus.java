/*
 * The three statuses a VoiceState reports through getStatus: play, pause and close.
 */
package com.nornenex.bookread.voice;

public enum VoiceStatus {
    PLAY, PAUSE,CLOSE
}
