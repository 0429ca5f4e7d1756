package com.nornenex.bookread.voice;

/**
 * Told on the DownloadTask's handler thread of the state of the file in the directory.
 */
public interface DownloadListener {
    void onDownloaded(String path, DownloadFileState fileState);
}
