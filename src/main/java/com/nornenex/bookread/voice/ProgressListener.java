/*
 * Takes an int status code from the voice code. VoicePageNavigator sends 20604 when its lines run
 * out.
 */
package com.nornenex.bookread.voice;

public interface ProgressListener {
    public void onProgress(int status);
}
