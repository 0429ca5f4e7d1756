/*
 * Holds the title, subtitle and playing flag of the current playback as plain mutable fields with
 * no validation; until set, title and subtitle are null and playing is false.
 */
package com.nornenex.bookread.voice;

public class PlaybackState {

    private String title;
    private String subtitle;
    private boolean playing;

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
