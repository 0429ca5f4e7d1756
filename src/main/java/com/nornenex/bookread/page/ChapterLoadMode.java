/*
 * Lists chapter and page load requests, including specified and revert variants.
 */
package com.nornenex.bookread.page;

public enum ChapterLoadMode {
    NEXT,
    NEXT_CHAPTER,
    PREV_CHAPTER,
    PREV_PAGE,
    CURRENT,

    SPECIFIED,
    SPECIFIED_NEXT,
    SPECIFIED_PRE,

    REVERT_NEXT_CHAPTER,
    REVERT_PREV_CHAPTER;
}
