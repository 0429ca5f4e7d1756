/*
 * Builds directory paths for local books, chapter content and image cache. getBookRoot builds its
 * path under external storage and returns it only after FileUtils.ensureDirectory succeeds. The
 * chapter-content and image paths are built from UrlConstants.baseDir, and several getters return
 * the same path.
 */
package com.nornenex.account;

import android.os.Environment;

/**
 * Helpers for storage paths
 */
public class StoragePaths {

	/**
	 * 判断外部存储器（SD卡等）是否可用
     */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取小说书籍的根路径
	 */
	public static String getBookRoot() {
		try {
			// If external storage is not mounted, root stays empty and the path becomes
			// "/xxsyread/books/".
			String root = "";
			if (isExternalStorageMounted()) {
				root = Environment.getExternalStorageDirectory().toString();
			}

			String fontDir = root+"/xxsyread/" + "books/";
			// Returns "" when ensureDirectory reports false or anything above throws, so callers
			// get an empty string rather than null.
			if (FileUtils.ensureDirectory(fontDir)) return fontDir;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * 本地书目录（上传的书写在这里），以 "/" 结尾，调用方直接接文件名。
	 */
	public static String getBookDirectory() {
		return getBookRoot();
	}

	public static String getUploadDir() {
		return getBookRoot();
	}

	// 已购章节在阅读器读取的章节内容目录里改写，不在单独的 books 目录。
	public static String getBooksDir() {
		return getChapterContentDir();
	}

	/**
	 * 章节内容目录（同 UrlConstants.CHAPTER_CONTENT_DIR，不带结尾 "/"），调用方接 "/" + 书号。
	 */
	public static String getChapterContentDir() {
		// Has no trailing slash, unlike getBookRoot, so getBooksDir, getBasePath and the other
		// getters that forward here need a "/" before appending.
		return UrlConstants.baseDir + "/chaptercontent";
	}

	public static String getBasePath() {
		return getChapterContentDir();
	}

	public static String getBookCacheDir() {
		return getChapterContentDir();
	}

	public static String getBookRootDir() {
		return getChapterContentDir();
	}

	public static String getImgCacheDir() {
		return UrlConstants.baseDir + "/imgcache";
	}
}
