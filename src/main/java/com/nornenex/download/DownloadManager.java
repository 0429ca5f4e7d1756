/*
 * Downloads one file at a time over HTTP with the afinal FinalHttp client, writing to a .tmp file
 * in the download directory and renaming it to its real name on success. download() checks the URL
 * and derives a file name, then an anonymous callback reports throttled progress, completion or
 * failure to a DownloadListener. The active HttpHandler, the stopped flag and the split file name
 * are instance state that the callback reaches through static accessors. stop() halts the transfer
 * and mutes progress reports.
 */
package com.nornenex.download;

import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class DownloadManager {

	private FinalHttp httpClient;
	/**
	 * Set while a transfer is registered; the callback clears it on success or on a reported
	 * failure.
	 */
	private HttpHandler<File> downloadHandler;
	/**
	 * Set by stop() and reset by each download(); while it is true, progress reports are dropped.
	 */
	private boolean stopped;
	/**
	 * Base name and extension of the current target, read by the callback when it renames the
	 * finished .tmp file.
	 */
	private String fileName;
	private String fileExtension;

	private static final Logger.LogConfig logSettings = new Logger.LogConfig() {
		@Override
		public String tag() {
			return DownloadManager.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	public interface DownloadListener {
		public void onProgress(long progress);
		public void onFinished();
		public void onFailed();
	}

	private static DownloadManager instance = null;

	public DownloadManager() {
		stopped = false;
		httpClient = new FinalHttp();
		downloadHandler = null;
		fileName = null;
		fileExtension = "";
	}

	/**
	 * Lazily creates one shared manager; synchronized so that two threads making the first call at
	 * once cannot each build one.
	 */
	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}

		return instance;
	}

	public void stop() {
		try {
			stopped = true;
			if (downloadHandler != null) {
				downloadHandler.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isDownloading() {
		return downloadHandler != null && (!downloadHandler.isStop());
	}

	public void download(String url, String name, final DownloadListener listener) {
		try {

			if (url == null || url.length() <= 0) {
				ToastUtil.show("下载地址出错");
				if (listener != null) {
					listener.onFailed();
				}
				return;
			}

			// If a transfer is already running, this call returns at once and the listener hears
			// nothing.
			if (downloadHandler != null && (!downloadHandler.isStop())) {
				return;
			}

			if (name == null || name.length() <= 0) {
				// With no name given, the text after the last slash is used, e.g. a URL ending in
				// /files/app.apk yields app.apk.
				name = url.substring(url.lastIndexOf("/") + 1, url.length());
			}

			// getName() keeps only the last path segment, so a name like a/../b.apk becomes b.apk;
			// empty, . and .. name no file and are rejected with a toast and onFailed.
			name = new File(name).getName();
			if (name.length() <= 0 || ".".equals(name) || "..".equals(name)) {
				ToastUtil.show("下载失败");
				if (listener != null) {
					listener.onFailed();
				}
				return;
			}

			// The name is split at the last dot: archive.tar.gz gives fileName archive.tar and
			// extension .gz, and a name with no dot gets an empty extension.
			if (name.contains(".")) {
				fileName = name.substring(0, name.lastIndexOf("."));
				fileExtension = name.substring(name.lastIndexOf("."), name.length());
			} else {
				fileName = name;
				fileExtension = "";
			}

			Logger.log(logSettings,"download----expandedName,fileName,url: " + fileExtension +",  " + fileName + ",  " + url);


			stopped = false;
			final DownloadManager manager = this;
			// Data is written to the directory plus fileName plus .tmp until success, so an
			// unfinished download never sits under the final name.
			downloadHandler = httpClient.download(url, UrlConstants.downloadDirPath + fileName + ".tmp", true, new AjaxCallBack() {
				long lastProgressTime = System.currentTimeMillis();

				@Override
				public void onSuccess(Object t) {
					finishDownload((File)t);
				}

				@Override
				public void onLoading(long count, long current) {
					// report progress at most once per second
					if (!isStopped(manager) && (System.currentTimeMillis() - lastProgressTime > 1000)) {
						lastProgressTime = System.currentTimeMillis();
						if (listener != null) {
							// Percent done, e.g. 500 of 2000 bytes gives 500*100/2000 = 25;
							// multiplying before dividing keeps integer precision.
							listener.onProgress(current * 100 / count);
						}
					}
				}
				public void finishDownload(File downloadFile) {
					if (downloadFile != null) {
						// The final name is rebuilt from the base name and extension stored on the
						// manager at the time the download finishes.
						downloadFile.renameTo(new File(UrlConstants.downloadDirPath + getFileName(manager) + getFileExtension(manager)));
					}
					if (listener != null) {
						listener.onFinished();
					}
					// Clearing the handler makes isDownloading() report false, so a new download()
					// can start.
					setDownloadHandler(manager, null);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A failure with errorNo 0 and exactly this message is ignored: no toast, no
					// onFailed, and the handler is left in place.
					if (errorNo != 0 || !"user stop download thread".equals(strMsg)) {
						setDownloadHandler(manager, null);
						if (!FileUtils.isSdcardAvailable()) {
							ToastUtil.show("下载失败，请先插入SD卡");
						} else {
							ToastUtil.show("下载失败");
						}
						if (listener != null) {
							listener.onFailed();
						}
					}
				}
			});
		} catch (Throwable e) {
			// Any throw during setup is reported like a failure; the inner try keeps a throwing
			// toast or listener from escaping this method.
			try {
				ToastUtil.show("下载失败");
				if (listener != null) {
					listener.onFailed();
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * These static accessors let the anonymous callback read and write the manager's state through
	 * an explicit reference.
	 */
	static HttpHandler setDownloadHandler(DownloadManager manager, HttpHandler handler) {
		manager.downloadHandler = handler;
		return handler;
	}

	static boolean isStopped(DownloadManager manager) {
		return manager.stopped;
	}

	static String getFileName(DownloadManager manager) {
		return manager.fileName;
	}

	static String getFileExtension(DownloadManager manager) {
		return manager.fileExtension;
	}

}
