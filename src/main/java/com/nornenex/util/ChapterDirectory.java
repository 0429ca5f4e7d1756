package com.nornenex.util;

import com.nornenex.account.UrlConstants;

/**
 * 章节目录
 */
public class ChapterDirectory {

    /*章节内容目录，以 "/" 结尾（与 UrlConstants.CHAPTER_CONTENT_DIR 同一目录）*/
    public static final String DIRECTORY = UrlConstants.CHAPTER_CONTENT_DIR;
}
