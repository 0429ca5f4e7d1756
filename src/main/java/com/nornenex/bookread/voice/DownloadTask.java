/*
 * Holds the directory, file name, URL and checksum for one file download and exposes it as a
 * Callable whose call() returns download()'s result. Progress lives in a DownloadFileState built
 * from the directory and file name. setListener resets that state to 0 and posts a message, so the
 * listener's onDownloaded later receives the directory and state on the handler's thread. cancel()
 * only raises a flag that isCancelled() reports. The private helpers build the temp path and
 * prepare a fresh empty file.
 */
package com.nornenex.bookread.voice;

import android.os.Handler;
import android.os.Message;

import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable {
    private String directory;
    private String fileName;
    private DownloadFileState fileState;
    private String url;
    private DownloadListener listener;
    private static final long RETRY_DELAY_MS = 1000;
    private static final int BUFFER_SIZE = 4096;
    private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return DownloadTask.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    /**
     * Message code the handler accepts; sendDownloadMessage posts exactly this code.
     */
    private final int downloadMessage =1001;
    // Hands the current file state to the listener on the handler's thread
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Other codes are ignored, and the message is dropped if no listener is set; listener
            // and fileState are read when the message is handled, not when it was sent.
            if (message.what != downloadMessage || listener == null) {
                return;
            }
            listener.onDownloaded(directory, fileState);
        }
    };
    private String checksum;
    private boolean cancelled = false;
    private final int retryLimit = 1;

    @Override
    public Object call() throws Exception {
        return download();
    }

    public DownloadTask(String directory, String fileName, String url, String checksum) {
        this.fileName = fileName;
        this.checksum = checksum;
        this.directory = directory;
        this.url = url;
        this.fileState = new DownloadFileState(directory, fileName);
    }

    private void sendDownloadMessage() {
        Message obtainMessage = handler.obtainMessage(downloadMessage);
        handler.sendMessage(obtainMessage);
    }

    private String buildTempPath(String directory, String fileName) {
        // Plain concatenation with no separator, so directory must end with one: "/books/" and
        // "ch1.mp3" give "/books/ch1.mp3.temp".
        return directory + fileName + ".temp";
    }

    private void logDebug(String msg) {
        Logger.debug(LOG_CONFIG, msg);
    }

    /**
     * Creates missing parent directories, or otherwise deletes any existing file at the path, then
     * creates an empty file; each failure is only logged and the File is returned regardless.
     */
    private File prepareFile(String path) throws IOException {
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                Logger.error(LOG_CONFIG, "创建目录失败");
            }
        } else if (file.exists()) {
            FileUtils.delete(file);
        }
        if (!file.createNewFile()) {
            Logger.error(LOG_CONFIG, "创建文件失败");
        }
        return file;
    }

    private void logInfo(String msg) {
        Logger.info(LOG_CONFIG, msg);
    }

    public DownloadFileState getFileState() {
        return this.fileState;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public Boolean isCancelled() {
        return cancelled;
    }

    public void setListener(DownloadListener downloadListener) {
        this.listener = downloadListener;
        // The state is reset before posting, so the new listener is handed a state of 0.
        this.fileState.state = 0;
        sendDownloadMessage();
    }

    public Boolean download() throws Exception {
        return null;
    }
}
