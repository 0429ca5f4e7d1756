package com.nornenex.download.xx.download;

import java.io.File;

/**
 * Callbacks of {@link DownloadManager}, delivered on the main thread. Callers implement either
 * onDownloadSuccess/onDownloadProgress or onComplete/onProgress; the manager calls the first
 * pair, which by default passes on to the second.
 */
public interface DownloadCallback {

	/**
	 * The file is complete under its final name.
	 */
	default void onDownloadSuccess(File file) {
		onComplete(file);
	}

	/**
	 * @param url     the address being downloaded
	 * @param percent 0 to 100
	 */
	default void onDownloadProgress(String url, int percent) {
		onProgress(url, percent);
	}

	default void onComplete(File file) {
	}

	default void onProgress(String url, int percent) {
	}
}
