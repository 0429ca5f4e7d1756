/*
 * Holds a book and its current chapter as one serializable set of fields: book metadata, purchase
 * and discount data, the chapter's text and neighbour ids, the reading position and, for a local
 * book, the file and the chapter's offsets. Many fields answer to several setter and getter names,
 * and each alias reads or writes the same field, so the last write through any of them wins.
 * Besides plain storage, the methods only turn numbers into text and build a BookInfo in
 * toBookInfo. No method checks its argument, so null, negative or out-of-range values are stored
 * as given.
 */
package com.nornenex.bookread.page;

import java.io.Serializable;

public class ReadParams implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after compatible class changes;
     * changing a field's type still breaks streams written earlier.
     */
    private static final long serialVersionUID = 7288490904968886389L;
    private String bookName;
    private String chapterTitle;
    private String chapterUrl;
    private String language;
    /**
     * Written by setStatus, setLoadState and setDisCount(String) and read by getStatus and
     * getReadType, so all five share this one value.
     */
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
    /**
     * A String set by setDiscount, separate from the int discountRate that setDisCount(int) fills.
     */
    private String discount;
    /**
     * 图书ID
     */
    private String bookId;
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
     * remark, extra and note start as empty strings, unlike the other String fields, so their
     * getters return "" rather than null until a setter runs.
     */
    private String remark = "";
    private String extra = "";
    private String note = "";
    private long expireTime = 0L;

    /**
     * Start offset of the chapter in a local book file (characters for txt, units of two bytes for
     * umd). The chapter name is kept in chapterTitle.
     */
    private long cursorOffset;
    /**
     * End offset of the chapter, in the units of cursorOffset.
     */
    private long endOffset;


    /**
     * Numeric chapter position, separate from chapterId (which setIndex fills) and from
     * lastChapter; getChapterIndexText formats this field, not chapterId.
     */
    private int chapterIndex;
    private int lineCount;


    /**
     * Sets only the book name, chapter title and chapter URL; every other field keeps its declared
     * default.
     */
    public ReadParams(String bookName, String chapterTitle, String chapterUrl) {
        this.bookName = bookName;
        this.chapterTitle = chapterTitle;
        this.chapterUrl = chapterUrl;
    }

    /**
     * Leaves every field at its declared default: Strings null except remark, extra and note,
     * numbers 0, and paid and free false.
     */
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
     * sourceUrl is declared further down, next to setSourceUrl.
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

    /**
     * Writes the same field as setChapterTitle; getChapterName and getChapterTitle both read it
     * back.
     */
    public void setChapterName(String chapterName) {
        this.chapterTitle = chapterName;
    }

    /**
     * setStartOffset and setBeginIndex both route through here, so all three store the same start
     * offset.
     */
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
     * The book title; the same value as bookName.
     */
    public String getTitle() {
        return bookName;
    }

    /**
     * Overwrites bookName, the field that setBookName and the three-argument constructor also
     * fill.
     */
    public void setTitle(String title) {
        this.bookName = title;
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

    /**
     * Stored without comparing against chapterCount, so a value past the last chapter is kept as
     * given.
     */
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
        return chapterTitle;
    }

    /**
     * The same value that getStartOffset and getBeginIndex return.
     */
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
     * Both getSourceUrl and getChapterSource read this field; setSourceUrl is its only writer.
     */
    private String sourceUrl;

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * Same value as getSourceUrl; the loaders are given it beside the file path.
     */
    public String getChapterSource() {
        return sourceUrl;
    }

    /* The chapter being read, as the chapter loaders fill it from Entity.Chapter. */
    private String chapterId;
    private String content;
    private String nextId;
    private String previousId;
    /**
     * Written by setVip and read only through toBookInfo.
     */
    private int vip;
    private int volumeId;
    private int purchased;
    private int download;
    /**
     * True for a free chapter (Entity.Chapter.Flag 1).
     */
    private boolean free;
    private String disCountEndTime;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    /**
     * A local book's chapter position in file order, as text; kept as the chapter id, which the
     * up-down reader reads as the position of a local chapter.
     */
    public void setIndex(String index) {
        // Stores into chapterId, not chapterIndex: after setIndex("7"), getChapterId() is "7"
        // while getChapterIndexText() still reflects chapterIndex.
        setChapterId(index);
    }

    /**
     * Formats chapterIndex with String.valueOf, so index 12 gives "12" and an unset index gives
     * "0".
     */
    public String getChapterIndexText() {
        return String.valueOf(chapterIndex);
    }

    /**
     * Converts the number to text before storing it in price: setPrice(150) makes getPrice()
     * return "150".
     */
    public void setPrice(int price) {
        setPrice(String.valueOf(price));
    }

    /**
     * Returns the chapter text exactly as stored; null until setContent runs.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNextId(String nextId) {
        this.nextId = nextId;
    }

    public void setPreviousId(String previousId) {
        this.previousId = previousId;
    }

    public String getNextId() {
        return nextId;
    }

    public String getPreviousId() {
        return previousId;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getVolumeId() {
        return volumeId;
    }

    /**
     * Returns volumeId, the same value as getVolumeId.
     */
    public int getVolumeIndex() {
        return volumeId;
    }

    public void setVolumeId(int volumeId) {
        this.volumeId = volumeId;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    /**
     * Same as setFree; toBookInfo passes this value to BookInfo.setFlag.
     */
    public void setFlag(boolean free) {
        setFree(free);
    }

    /**
     * The discount of the chapter in tenths (80 is 8折); 0 for none.
     */
    public void setDisCount(int discount) {
        // The overload chosen decides the target: setDisCount(80) lands here in discountRate,
        // while setDisCount("80") goes to status as a load state.
        setDiscountRate(discount);
    }

    /**
     * The load state of the chapter as text, kept in status: 1 loaded, -1 failed, -4 purchase
     * needed, -6 network error, -7 not cached while offline, -10 login needed.
     */
    public void setDisCount(String loadState) {
        setStatus(loadState);
    }

    /**
     * Another writer of status, equivalent to setStatus and setDisCount(String).
     */
    public void setLoadState(String loadState) {
        setStatus(loadState);
    }

    /**
     * Returns status, so it yields whatever setStatus, setLoadState or setDisCount(String) stored
     * last.
     */
    public String getReadType() {
        return status;
    }

    public String getDisCountEndTime() {
        return disCountEndTime;
    }

    public void setDisCountEndTime(String disCountEndTime) {
        this.disCountEndTime = disCountEndTime;
    }

    /**
     * A BookInfo carrying what a chapter tells of its book: the free flag and the VIP state.
     */
    public BookInfo toBookInfo() {
        // A new BookInfo is built on each call, and only these three of its setters are called.
        BookInfo info = new BookInfo();
        info.setBookId(bookId);
        info.setFlag(free);
        info.setVip(vip);
        return info;
    }

    /* The reading position handed to the reader (bookmark fields). */
    /**
     * Read progress inside the chapter, as the bookmark's reaProgress; in the up-down reader the
     * scroll offset of the first visible line.
     */
    private String progress;
    /**
     * Kept as text, like progress; setPercent is its only writer.
     */
    private String percent;
    /**
     * The bookmark's chapterContentLength; for local txt and umd chapters chosen in the catalogue,
     * the chapter's start index.
     */
    private String chapterContentLength;

    /**
     * progress is written by setProgress, setReadProgress, setReaProgress and setScrollOffset;
     * getScrollOffset is its only reader.
     */
    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setReadProgress(String progress) {
        setProgress(progress);
    }

    public void setReaProgress(String progress) {
        setProgress(progress);
    }

    public String getScrollOffset() {
        return progress;
    }

    public void setScrollOffset(String scrollOffset) {
        setProgress(scrollOffset);
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public void setChapterContentLength(String chapterContentLength) {
        this.chapterContentLength = chapterContentLength;
    }

    /**
     * setChapterLength and setContentLength both write chapterContentLength, so whichever runs
     * last wins.
     */
    public void setChapterLength(String chapterLength) {
        setChapterContentLength(chapterLength);
    }

    public void setContentLength(String contentLength) {
        setChapterContentLength(contentLength);
    }

    /* The book file of a local book. */
    private String filePath;
    /**
     * "net" for a book of the site, else the file extension: "txt", "umd" or "epub".
     */
    private String fileType;
    private long lastModifiedTime;
    /**
     * The file size as shown (Entity.Book.strLength).
     */
    private String size;

    /**
     * filePath is written by setFilePath, setBookPath and setFileName; this is its only getter.
     */
    public String getPath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setBookPath(String filePath) {
        setFilePath(filePath);
    }

    public void setFileName(String filePath) {
        setFilePath(filePath);
    }

    /**
     * fileType is read by getFormat and getSource and written by setFileType, setFormat,
     * setExpandedName, setBookType and setSource, so setSource("net") followed by getFormat()
     * gives "net".
     */
    public String getFormat() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFormat(String fileType) {
        setFileType(fileType);
    }

    public void setExpandedName(String fileType) {
        setFileType(fileType);
    }

    public void setBookType(String fileType) {
        setFileType(fileType);
    }

    public String getSource() {
        return fileType;
    }

    public void setSource(String source) {
        setFileType(source);
    }

    /**
     * setModifiedTime routes through here as well.
     */
    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setModifiedTime(long lastModifiedTime) {
        setLastModifiedTime(lastModifiedTime);
    }

    /**
     * setLength and setFileLength both write size; despite its name, setLength takes a String, not
     * a number.
     */
    public String getSize() {
        return size;
    }

    public void setLength(String size) {
        this.size = size;
    }

    public void setFileLength(String size) {
        setLength(size);
    }

    /* Chapter offsets of a catalogue entry of a local book. */
    public long getStartOffset() {
        // getStartOffset and getBeginIndex both return cursorOffset: after setStartOffset(1000)
        // and setEndIndex(5000), getBeginIndex() gives 1000 and getEndOffset() gives 5000.
        return cursorOffset;
    }

    public void setStartOffset(long startOffset) {
        setCursorOffset(startOffset);
    }

    public long getBeginIndex() {
        return cursorOffset;
    }

    public void setBeginIndex(long beginIndex) {
        setCursorOffset(beginIndex);
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    /**
     * Alias of getEndOffset; setEndIndex likewise routes to setEndOffset.
     */
    public long getEndIndex() {
        return endOffset;
    }

    public void setEndIndex(long endIndex) {
        setEndOffset(endIndex);
    }

    /**
     * Static accessor for the stream version constant above.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
