package com.nornenex.bookread.loader;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.ReadParams;

import java.util.List;

/**
 * A local book file (txt, umd, epub) opened for reading. load() runs first; the chapter list and
 * the total length are valid only after it returned true.
 */
public interface BookLoader {

	/**
	 * Opens and parses the file. Returns false when the file is missing or not of this format.
	 */
	boolean load();

	/**
	 * The text of one chapter, located by the chapter's offsets (txt, umd) or its href kept as
	 * chapterUrl (epub). Returns null when it cannot be read.
	 */
	String getChapterText(ChapterInfo chapter);

	/**
	 * The chapter catalogue, one ReadParams per chapter, in file order.
	 */
	List<ReadParams> getChapters();

	/**
	 * Drops the chapter catalogue.
	 */
	void release();

	/**
	 * The length of the whole text, used to treat the file as one chapter when it has no catalogue.
	 */
	long getTotalNumber();
}
