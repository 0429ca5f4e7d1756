/*
 * Holds a chapter's title, author, source URL, cover URL, start index and page count. It is built
 * either empty or seeded from a ReadParams session, and each field has a plain getter and setter
 * with no checks.
 */
package com.nornenex.bookread.view.updown;

import com.nornenex.bookread.page.ReadParams;

public class ChapterMeta {

    private String author;
    private String coverUrl;
    private int pageCount;
    private String sourceUrl;
    private int startIndex;
    private String title;

    public ChapterMeta() {
    }

    /**
     * Copies only the four text fields from the session; startIndex and pageCount stay 0 until
     * their setters are called.
     */
    public ChapterMeta(ReadParams session) {
        title = session.getTitle();
        author = session.getAuthor();
        sourceUrl = session.getSourceUrl();
        coverUrl = session.getCover();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
