/*
 * Callback interface for a download starting and for changes to its file state.
 */
package com.nornenex.bookread.voice;

public interface DownloadCallback {
    void onStart();

    void onStateChanged(DownloadFileState downloadFileState);
}
