/*
 * No-op DownloadCallback, so subclasses override only the events they need.
 */
package com.nornenex.bookread.voice;

public class DownloadCallbackAdapter implements DownloadCallback {
    @Override
    public void onStart() {
    }

    @Override
    public void onStateChanged(DownloadFileState downloadFileState) {
    }
}
