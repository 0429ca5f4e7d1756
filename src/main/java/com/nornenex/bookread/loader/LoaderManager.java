package com.nornenex.bookread.loader;

import com.nornenex.app.AppManager;

/**
 * Process-wide state of local-book loading: whether a txt catalogue scan is running, and the
 * removal of a file's saved txt catalogue so that it is scanned again.
 */
public class LoaderManager {

	private static LoaderManager instance;

	private volatile boolean loading;

	private LoaderManager() {
	}

	public static synchronized LoaderManager getInstance() {
		if (instance == null)
			instance = new LoaderManager();
		return instance;
	}

	/**
	 * Marks a txt catalogue scan as running (true) or finished (false).
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Deletes the saved txt catalogue of the file at path.
	 */
	public void clearChapterCache(String path) {
		AppManager.getWeakHandler().deleteTxtCatalog(path);
	}
}
