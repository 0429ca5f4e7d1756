/*
 * Empty DownloadListener whose onDownloaded ignores both the path and the file state.
 */
package com.nornenex.bookread.voice;

public class DownloadListenerAdapter implements DownloadListener {
    @Override
    public void onDownloaded(String path, DownloadFileState fileState) {
    }
}
