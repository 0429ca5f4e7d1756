package com.nornenex.util;

import com.nornenex.account.UrlConstants;

/**
 * 路径常量
 */
public class PathConstants {

    /*章节内容目录，以 "/" 结尾，后接书号（与 UrlConstants.CHAPTER_CONTENT_DIR 同一目录）*/
    public static final String CHAPTER_CACHE_DIR = UrlConstants.CHAPTER_CONTENT_DIR;
}
