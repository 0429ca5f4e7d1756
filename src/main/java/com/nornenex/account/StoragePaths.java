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
		// A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取小说书籍的根路径
	 */
	public static String getBookRoot() {
		try {
			String root = "";
			if (isExternalStorageMounted()) {
				root = Environment.getExternalStorageDirectory().toString();
			}

			// Without mounted storage, root stays "", giving "/xxsyread/books/" at the filesystem
			// root. "" is returned if the directory cannot be ensured.
			String fontDir = root+"/xxsyread/" + "books/";
			if (FileUtils.ensureDirectory(fontDir)) return fontDir;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String getBooksDir() {
		return UrlConstants.baseDir + "/books";
	}

	public static String getChapterContentDir() {
		return UrlConstants.baseDir + "/chaptercontent";
	}

	public static String getImgCacheDir() {
		return UrlConstants.baseDir + "/imgcache";
	}
}
