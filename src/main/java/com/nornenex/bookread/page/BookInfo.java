/*
 * Holds one book's identity, file location, reading position and purchase state as a Serializable
 * bean, with several getters that return the same field under other names. The current chapter is
 * kept as a ReadParams in curChapter, which getCurChapter, getReadParams and getParams all return
 * and setCurChapter and setParams both replace, so a change through one name is seen through all.
 * Chapter-level facts arrive through update, which copies only the free flag and the VIP value
 * from another BookInfo and leaves every other field as it was.
 */
package com.nornenex.bookread.page;

import java.io.Serializable;

/**
 * 存放一本书的基本信息
 */
public class BookInfo implements Serializable {
    /**
     * Java serialization compares this value on read, so a stream written under another value
     * fails to load; every non-transient field, including the ReadParams in curChapter, must
     * itself be serializable for writeObject to succeed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the literal 1L, equal to serialVersionUID; the two are separate constants, so
     * changing one does not change the other.
     */
    public static long getVersion() {
        return 1L;
    }

    private String bookName;
    private String bookAuthor;
    private String bookId;
    private String filePath;
    private int chapterIndex;
    /**
     * Starts as a fresh ReadParams so getCurChapter is non-null on a new object; it becomes null
     * only if setCurChapter or setParams is given null, which toString reports.
     */
    private ReadParams curChapter = new ReadParams();
    /**
     * Defaults to the empty string rather than null, so it can be concatenated or measured before
     * any chapter name is set.
     */
    private String chapterName = "";
    private String lastChapterId;
    private String bookType;
    private int sourceType;
    private long updateTime;
    // 是否已有状态
    private boolean isOld;
    //是否已打开
    private boolean isOpen;
    private boolean isLocal;

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    private int bookIndex;
    private String bookSource;
    private String bookUrl;
    private String bookCover;
    private String bookTag;
    private String bookIntro;
    private String userId;
    private boolean downloaded;

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookType() {
        return bookType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public ReadParams getCurChapter() {
        return curChapter;
    }

    public String getLastChapterId() {
        return lastChapterId;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getBookCover() {
        return bookCover;
    }

    public String getBookIntro() {
        return bookIntro;
    }

    public String getBookSource() {
        return bookSource;
    }

    public int getBookIndex() {
        return bookIndex;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public String getBookTag() {
        return bookTag;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isOld() {
        return isOld;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setCurChapter(ReadParams curChapter) {
        this.curChapter = curChapter;
    }

    public void setLastChapterId(String lastChapterId) {
        this.lastChapterId = lastChapterId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setOld(boolean isOld) {
        this.isOld = isOld;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setBookCover(String bookCover) {
        this.bookCover = bookCover;
    }

    public void setBookIntro(String bookIntro) {
        this.bookIntro = bookIntro;
    }

    public void setBookSource(String bookSource) {
        this.bookSource = bookSource;
    }

    public void setBookIndex(int bookIndex) {
        this.bookIndex = bookIndex;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public void setBookTag(String bookTag) {
        this.bookTag = bookTag;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    /**
     * The read params the reader was opened with; the same object as curChapter.
     */
    public ReadParams getReadParams() {
        return curChapter;
    }

    public ReadParams getParams() {
        return curChapter;
    }

    /**
     * Goes through setCurChapter, so curChapter stays the single field behind all three read-param
     * getters.
     */
    public void setParams(ReadParams params) {
        setCurChapter(params);
    }

    /**
     * bookType: "net" for a book of the site, else the file extension "txt", "umd" or "epub".
     */
    public String getType() {
        return bookType;
    }

    public String getFileType() {
        return bookType;
    }

    public String getFormat() {
        return bookType;
    }

    public String getPath() {
        return filePath;
    }

    /**
     * Delegates to setFilePath, so getPath and getFilePath always return the same value.
     */
    public void setPath(String path) {
        setFilePath(path);
    }

    public String getTitle() {
        return bookName;
    }

    public String getAuthor() {
        return bookAuthor;
    }

    private String chapterId;
    /**
     * Stored as the raw int; isVip reduces it to a boolean, so 1 reads as VIP and 0, 2 or -1 all
     * read as not VIP.
     */
    private int vip;
    private boolean offline;
    /**
     * True when the chapter being read is free (Entity.Chapter.Flag 1).
     */
    private boolean free;
    private int chapterCount;
    private int status;
    private String size;

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    /**
     * vip is Entity.Book.Vip: 1 for a VIP book.
     */
    public boolean isVip() {
        return vip == 1;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Writes the free field; the method name differs from the field, so search for setFlag when
     * tracing where free is set.
     */
    public void setFlag(boolean free) {
        this.free = free;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public int getStatus() {
        return status;
    }

    public String getSize() {
        return size;
    }

    /**
     * Takes over what a chapter told of the book (ReadParams.toBookInfo): the free flag and the
     * VIP state.
     */
    public void update(BookInfo info) {
        // Copies only these two fields; names, ids, position and curChapter of this object are
        // untouched, and a null info throws NullPointerException on the first read.
        this.free = info.free;
        this.vip = info.vip;
    }

    @Override
    public String toString() {
        // Includes only some of the fields and reports curChapter as a null test rather than its
        // content; the line break before bookType splits the text over two lines.
        return "BookInfo【" + "bookName=" + bookName
                + ",bookAuthor=" + bookAuthor
                + ",bookID=" + bookId
                + ",fliePath=" + filePath
                + "\nbookType=" + bookType
                + ",userID=" + userId
                + ",isOld=" + isOld
                + ",isOpen=" + isOpen
                + ",curChapter is null=" + (null == curChapter)
                + "】";
    }
}
