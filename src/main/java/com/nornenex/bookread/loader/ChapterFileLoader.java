package com.nornenex.bookread.loader;

import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadParams;

import java.util.List;

/**
 * The saved chapter catalogue of a txt file (table TXTCATALOG, keyed by the file path), so that a
 * file is scanned for chapter headings only once.
 */
public class ChapterFileLoader {

	/**
	 * The saved chapters of the file in chapter order, each with its index, name and start and end
	 * offsets; an empty list when none are saved.
	 */
	public static List<ReadParams> loadChapters(String path) {
		return AppManager.getWeakHandler().queryTxtCatalog(path);
	}

	public static boolean hasChapterCache(String path) {
		return !loadChapters(path).isEmpty();
	}

	/**
	 * Replaces the saved chapters of the file; the list position becomes the chapter index.
	 */
	public static void saveChapters(List<ReadParams> chapters, String path) {
		AppManager.getWeakHandler().insertTxtCatalog(chapters, path);
	}
}
