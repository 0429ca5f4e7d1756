/*
 * Runs HTTP file downloads on a shared thread pool, one task per URL, and reports progress and
 * completion to a DownloadCallback on the main thread. download registers a DownloadTask in tasks
 * and hands it to the executor; the task locks on its ".tmp" path, resumes from the bytes already
 * in that file with a Range request, streams into it and then renames it to the final name. The
 * caller's threads and the worker share tasks and each task's cancelled flag: cancel removes the
 * entry and sets the flag, the worker checks it between buffer writes, and every main-thread post
 * checks it again before calling back.
 */
package com.nornenex.download.xx.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nornenex.account.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files over HTTP, one task per URL. A task writes to fileName + ".tmp" in the target
 * directory and renames it when complete; a task cancelled with {@link #cancel(String)} keeps its
 * ".tmp" file and continues from it on the next download of the same file.
 */
public class DownloadManager {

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

	/**
	 * Pool size: at most three downloads run at once until setMaxTaskCount changes it, and further
	 * tasks wait in the unbounded queue.
	 */
	private static final int DEFAULT_MAX_TASK_COUNT = 3;
	/**
	 * Connect and read timeout in milliseconds, so a stalled server fails the task after 25
	 * seconds instead of holding a pool thread.
	 */
	private static final int TIMEOUT = 25000;

	private static DownloadManager instance = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor executor;
	/**
	 * Running or queued task per URL, read and changed only inside methods synchronized on this
	 * object.
	 */
	private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
	/** One lock per ".tmp" file, so a cancelled task ends before a new one writes the same file. */
	private final ConcurrentHashMap<String, Object> fileLocks = new ConcurrentHashMap<String, Object>();

	private DownloadManager() {
		// With an unbounded queue the pool never grows past its core size, so core and maximum are
		// kept equal; allowCoreThreadTimeOut lets idle threads end after 30 seconds.
		executor = new ThreadPoolExecutor(DEFAULT_MAX_TASK_COUNT, DEFAULT_MAX_TASK_COUNT, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * The context is not kept; the single instance is created lazily under the class lock.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * How many downloads run at the same time; later ones wait in turn.
	 */
	public synchronized void setMaxTaskCount(int count) {
		if (count < 1) {
			count = 1;
		}
		// ThreadPoolExecutor rejects a maximum below the core size, so growing raises the maximum
		// first and shrinking lowers the core first: 3 to 5 sets max 5 then core 5, 3 to 1 sets
		// core 1 then max 1.
		if (count >= executor.getCorePoolSize()) {
			executor.setMaximumPoolSize(count);
			executor.setCorePoolSize(count);
		} else {
			executor.setCorePoolSize(count);
			executor.setMaximumPoolSize(count);
		}
	}

	/**
	 * Starts downloading url into dir/fileName. A download of the same url that is still running
	 * keeps running and reports to the new callback.
	 */
	public synchronized void download(String url, String dir, String fileName, DownloadCallback callback) {
		if (url == null || url.length() <= 0 || dir == null) {
			Logger.e(logSettings, "download: illegal url or dir: " + url + ", " + dir);
			return;
		}
		if (fileName == null || fileName.length() <= 0) {
			// Falls back to the last path segment, e.g. ".../books/a.txt" gives "a.txt"; a URL
			// with no "/" gives lastIndexOf -1 + 1 = 0, so the whole URL is used.
			fileName = url.substring(url.lastIndexOf("/") + 1);
		}
		DownloadTask task = tasks.get(url);
		// A live task for this URL only swaps its callback, so the earlier caller hears nothing
		// more and the new dir and fileName are ignored.
		if (task != null && !task.cancelled) {
			task.callback = callback;
			return;
		}
		// A cancelled task may still be winding down when its replacement is queued; the per-file
		// lock in run keeps the two from writing the same ".tmp" at once.
		task = new DownloadTask(url, new File(dir), fileName, callback);
		tasks.put(url, task);
		executor.execute(task);
	}

	/**
	 * Stops the download of url; no callback follows.
	 */
	public synchronized void cancel(String url) {
		// Removing the entry first lets a later download of the URL start a fresh task right away.
		DownloadTask task = tasks.remove(url);
		if (task != null) {
			task.cancelled = true;
		}
	}

	private synchronized void finishTask(DownloadTask task) {
		// Removes the entry only if it still belongs to this task, so an old task ending does not
		// drop a newer one registered under the same URL.
		if (tasks.get(task.url) == task) {
			tasks.remove(task.url);
		}
	}

	private class DownloadTask implements Runnable {
		final String url;
		final File dir;
		final String fileName;
		/**
		 * Both fields are volatile because download and cancel change them from other threads
		 * while the worker and the main-thread posts read them.
		 */
		volatile DownloadCallback callback;
		volatile boolean cancelled = false;

		DownloadTask(String url, File dir, String fileName, DownloadCallback callback) {
			this.url = url;
			this.dir = dir;
			this.fileName = fileName;
			this.callback = callback;
		}

		@Override
		public void run() {
			String tmpPath = new File(dir, fileName + ".tmp").getAbsolutePath();
			// putIfAbsent followed by get gives every task for this path the same lock object, so
			// transfers into one ".tmp" file run one after another.
			fileLocks.putIfAbsent(tmpPath, new Object());
			synchronized (fileLocks.get(tmpPath)) {
				transfer();
			}
		}

		private void transfer() {
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				if (cancelled) {
					return;
				}
				if (!dir.exists() && !dir.mkdirs()) {
					Logger.e(logSettings, "download: cannot create " + dir);
					return;
				}
				File tmpFile = new File(dir, fileName + ".tmp");
				// Bytes left by an earlier cancelled or failed run become the resume offset.
				long done = tmpFile.isFile() ? tmpFile.length() : 0;

				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (done > 0) {
					conn.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = conn.getResponseCode();
				boolean append;
				// 206 counts as a resume only when a Range was sent; a 200 means the server sent
				// the whole file, so the file is rewritten from zero.
				if (code == HttpURLConnection.HTTP_PARTIAL && done > 0) {
					append = true;
				} else if (code == HttpURLConnection.HTTP_OK) {
					append = false;
					done = 0;
				} else {
					Logger.e(logSettings, "download: " + url + " status " + code);
					// A 416 with a partial file means the offset was refused; the ".tmp" is
					// deleted and the transfer starts again from zero, and since done is then 0 no
					// Range is sent, so this branch runs at most once.
					if (code == 416 && done > 0 && tmpFile.delete()) {
						conn.disconnect();
						conn = null;
						transfer();
					}
					return;
				}
				long length = conn.getContentLength();
				// Offset plus the bytes still to come, e.g. 300000 on disk plus a Content-Length
				// of 700000 gives 1000000; an unknown length of -1 turns progress reports off.
				long total = length < 0 ? -1 : done + length;

				in = conn.getInputStream();
				out = new FileOutputStream(tmpFile, append);
				byte[] buffer = new byte[8192];
				int lastPercent = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (cancelled) {
						Logger.d(logSettings, "download cancelled: " + url);
						return;
					}
					out.write(buffer, 0, read);
					done += read;
					if (total > 0) {
						// A post is made only when the whole percent changes, and done only grows,
						// so at most 101 progress posts reach the main thread.
						int percent = (int) (done * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							postProgress(percent);
						}
					}
				}
				// Closed before the rename so every byte is flushed to the ".tmp" file.
				out.close();
				out = null;
				if (cancelled) {
					return;
				}

				final File file = new File(dir, fileName);
				// The old file of the final name is removed first, since renameTo may fail when
				// the target exists.
				if (file.exists()) {
					file.delete();
				}
				if (!tmpFile.renameTo(file)) {
					Logger.e(logSettings, "download: cannot rename " + tmpFile + " to " + file);
					return;
				}
				// The entry is removed before the success post so a download of the same URL
				// started from the callback begins a new task.
				finishTask(this);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						DownloadCallback cb = callback;
						if (cb != null && !cancelled) {
							cb.onDownloadSuccess(file);
						}
					}
				});
			} catch (Throwable e) {
				Logger.e(logSettings, "download failed: " + url, e);
			} finally {
				// Runs on every exit, cancelled, failed or complete; after a success the entry is
				// already gone and this finds nothing to remove.
				finishTask(this);
				close(out);
				close(in);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void postProgress(final int percent) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					DownloadCallback cb = callback;
					if (cb != null && !cancelled) {
						cb.onDownloadProgress(url, percent);
					}
				}
			});
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
