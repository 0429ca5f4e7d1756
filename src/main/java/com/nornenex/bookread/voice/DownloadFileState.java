package com.nornenex.bookread.voice;

/**
 * State of one file a DownloadTask fetches into a directory; state 0 until the download reports.
 */
public class DownloadFileState {
    private final String directory;
    private final String fileName;
    public int state;

    public DownloadFileState(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }
}
