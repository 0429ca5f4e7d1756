package com.nornenex.bookread.page;

import java.io.Serializable;

/**
 * Serializable holder of a book's metadata and reading position. The fields are the serialized
 * state, so renaming or retyping one breaks instances saved earlier.
 */
public class ReadParams implements Serializable {

    /**
     * Fixed so that adding fields keeps older serialized instances readable. Changing it makes
     * them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7288490904968886389L;
    private String bookName;
    private String chapterTitle;
    private String chapterUrl;
    private String language;
    private String status;
    private String summary;
    private int wordCount;
    private long updateTime;
    private String publisher;
    private String tag;
    private String author;
    private String category;
    private String price;
    private String cover;
    private String discount;
    /**
     * 图书ID
     */
    private String bookId;
    /**
     * 本书名称
     */
    public String title;
    /**
     * 图书简介
     */
    private String intro = null;
    /**
     * 阅读折扣
     */
    private int discountRate;
    private boolean paid;
    /**
     * 最大页数
     */
    private int maxPages = 0;
    /**
     * 免费章节
     **/
    private int freeChapters = 0;
    /**
     * 书的总章节数量
     */
    private int chapterCount;
    /**
     * 上次读到的章节序号
     */
    private int lastChapter = 0;
    /**
     * 上次读到的页码
     */
    private int lastPage = 0;
    /**
     * remark, extra and note start as empty strings rather than null, until a setter passes null.
     * intro starts as null instead.
     */
    private String remark = "";
    private String extra = "";
    private String note = "";
    /**
     * Zero until setExpireTime is called.
     */
    private long expireTime = 0L;

    /**
     * chapterName and cursorOffset are set apart from chapterTitle, and no setter keeps them in
     * step.
     */
    private String chapterName;
    private long cursorOffset;


    /**
     * chapterIndex and lineCount have no initializer, so they read as 0 until set.
     */
    private int chapterIndex;
    private int lineCount;


    /**
     * Sets only the name, chapter title and URL. Every other field keeps its initializer or the
     * Java default (0, false, null).
     */
    public ReadParams(String bookName, String chapterTitle, String chapterUrl) {
        this.bookName = bookName;
        this.chapterTitle = chapterTitle;
        this.chapterUrl = chapterUrl;
    }

    public ReadParams() {
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getLineCount() {
        return lineCount;
    }

    public String getStatus() {
        return status;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public int getWordCount() {
        return wordCount;
    }

    public String getLanguage() {
        return language;
    }

    public String getSummary() {
        return summary;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getBookName() {
        return bookName;
    }

    /**
     * Returns the field declared further down. It is null until setSourceUrl is called, whichever
     * constructor was used.
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setCursorOffset(long cursorOffset) {
        this.cursorOffset = cursorOffset;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * title is also a public field, so it can change without going through setTitle.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(int discountRate) {
        this.discountRate = discountRate;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    public int getFreeChapters() {
        return freeChapters;
    }

    public void setFreeChapters(int freeChapters) {
        this.freeChapters = freeChapters;
    }

    public int getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(int lastChapter) {
        this.lastChapter = lastChapter;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getChapterName() {
        return chapterName;
    }

    public long getCursorOffset() {
        return cursorOffset;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    /**
     * Declared after the methods but still an instance field, so it is serialized with the rest.
     */
    private String sourceUrl;

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * The static UID is not part of the serialized state; this only exposes it.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
