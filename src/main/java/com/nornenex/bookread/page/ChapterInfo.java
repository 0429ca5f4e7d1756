/*
 * Describes one chapter of a book, either a span of a local file bounded by start and end offsets
 * or an online chapter identified by its chapter id with buy, cache and download states. Many
 * methods are aliases over the same fields for the different readers, so a title set through
 * setName is read back by getChapterTitle, getTitle, getText and getSourceUrl, and a value given
 * to setVip is what getPriceFlag returns. No method checks or links the fields to each other;
 * offsets, counts and states are stored exactly as given.
 */
package com.nornenex.bookread.page;

/**
 * 此类存放了本章的信息
 */
public class ChapterInfo {

        private String bookId;
        private String bookName;
        private String chapterTitle;
        private String chapterUrl;
        private String filePath;
        private int chapterIndex;//章节序号
        private int chapterStatus;
        private int volumeIndex; //卷序号

        /**
         * startOffset and endOffset are ints, so positions past Integer.MAX_VALUE cannot be held;
         * setStartPos and setLength cast their long arguments down to fit.
         */
        private int startOffset;
        private int endOffset;
        private int wordCount;

        private int chapterVersion;
        private long fileSize;
        private long lastModified;
        private int priceFlag;
        private int pageCount;

        /**
         * Both constructors start chapterVersion at 1, so a chapter never set explicitly reports
         * version 1 rather than the int default 0; other numeric fields start at 0 and strings at
         * null.
         */
        public ChapterInfo() {
            chapterVersion = 1;
        }

        /**
         * Sets only the book id, book name and volume index; title, offsets and chapter id stay
         * null or 0 until their setters run.
         */
        public ChapterInfo(String bookId,String bookName,int volumeIndex) {
            this.chapterVersion = 1;
            this.bookId = bookId;
            this.bookName = bookName;
            this.volumeIndex = volumeIndex;
        }

        public String getBookName() {
            return this.bookName;
        }

        public void setBookName(String value) {
            this.bookName = value;
        }

        public int getVolumeIndex() {
            return this.volumeIndex;
        }

        public void setVolumeIndex(int value) {
            this.volumeIndex = value;
        }

        public String getBookId() {
            return this.bookId;
        }

        public void setBookId(String value) {
            this.bookId = value;
        }

        public String getChapterUrl() {
            return this.chapterUrl;
        }

        public void setChapterUrl(String value) {
            this.chapterUrl = value;
        }

        public String getFilePath() {
            return this.filePath;
        }

        public void setFilePath(String value) {
            this.filePath = value;
        }

        public int getChapterIndex() {
            return this.chapterIndex;
        }

        public void setChapterIndex(int value) {
            this.chapterIndex = value;
        }

        public int getChapterStatus() {
            return this.chapterStatus;
        }

        public void setChapterStatus(int value) {
            this.chapterStatus = value;
        }

        public int getEndOffset() {
            return this.endOffset;
        }

        public void setEndOffset(int value) {
            this.endOffset = value;
        }

        public int getChapterVersion() {
            return this.chapterVersion;
        }

        public void setChapterVersion(int value) {
            this.chapterVersion = value;
        }

        public int getWordCount() {
            return this.wordCount;
        }

        public void setWordCount(int value) {
            this.wordCount = value;
        }

        public long getFileSize() {
            return this.fileSize;
        }

        public void setFileSize(long value) {
            this.fileSize = value;
        }

        public long getLastModified() {
            return this.lastModified;
        }

        public void setLastModified(long value) {
            this.lastModified = value;
        }

        public int getPriceFlag() {
            return this.priceFlag;
        }

        public void setPriceFlag(int value) {
            this.priceFlag = value;
        }

        public int getPageCount() {
            return this.pageCount;
        }

        public void setPageCount(int value) {
            this.pageCount = value;
        }

        public String getChapterTitle() {
            return this.chapterTitle;
        }

        public void setChapterTitle(String value) {
            this.chapterTitle = value;
        }

        public int getStartOffset() {
            return this.startOffset;
        }

        public void setStartOffset(int value) {
            this.startOffset = value;
        }

            /* Online chapters read from the database (DatabaseHelper.queryChapterInfos). */
        private String chapterId;
        private int buyState;
        private String content;
        private int sortIndex;
        private int downloaded;
        private int cached;

        public void setIndex(int value) {
            // Forwards to setChapterIndex, so getIndex and getChapterIndex return the value stored
            // here.
            setChapterIndex(value);
        }

        public void setChapterName(String value) {
            setChapterTitle(value);
        }

        public void setVip(int value) {
            setPriceFlag(value);
        }

        public String getChapterId() {
            return this.chapterId;
        }

        public void setChapterId(String value) {
            this.chapterId = value;
        }

        public void setBuyState(int value) {
            this.buyState = value;
        }

        public void setContent(String value) {
            this.content = value;
        }

        public void setSortIndex(int value) {
            this.sortIndex = value;
        }

        public void setDownloaded(int value) {
            this.downloaded = value;
        }

        public void setCached(int value) {
            this.cached = value;
        }

        /**
         * 1 when the chapter's text is in the cache.
         */
        public int getCacheState() {
            return this.cached;
        }

        /**
         * Same value as getCacheState; both read the cached field written by setCached.
         */
        public int getLoadStatus() {
            return getCacheState();
        }

        public String getId() {
            return getChapterId();
        }

        public void setId(String value) {
            setChapterId(value);
        }

        /**
         * The name of the chapter's cache file, which is the chapter id.
         */
        public String getFileName() {
            // Returns null when no chapter id has been set, as for a local chapter built from
            // offsets alone, and string concatenation with it then yields "null".
            return getChapterId();
        }

        public int getIndex() {
            return getChapterIndex();
        }

        /* The chapter title under the names the readers use. */
        public String getName() {
            return getChapterTitle();
        }

        public void setName(String value) {
            setChapterTitle(value);
        }

        public String getTitle() {
            return getChapterTitle();
        }

        public String getText() {
            return getChapterTitle();
        }

        public String getSourceUrl() {
            return getChapterTitle();
        }

        /**
         * The href of an EPUB chapter (chapterUrl).
         */
        public String getSource() {
            return getChapterUrl();
        }

        /* A local chapter runs from startOffset to endOffset in the file. */
        public long getStartPos() {
            // Widens the int offset to long, so the value read back is exactly the one stored by
            // setStartOffset or setStartPos.
            return this.startOffset;
        }

        public void setStartPos(long value) {
            // The cast keeps only the low 32 bits: 3000000000L becomes -1294967296, so positions
            // must stay below 2147483648 to survive.
            setStartOffset((int) value);
        }

        /**
         * Stores its argument as endOffset, the absolute end position, with the same int cast;
         * setLength(5000) after setStartPos(1000) marks the chapter as ending at 5000, not 6000.
         */
        public void setLength(long endOffset) {
            setEndOffset((int) endOffset);
        }

        /**
         * The chapter's start index as text, as the catalogue hands it to the reader in the
         * chapter length of the read params.
         */
        public String getPageBytes() {
            // Converts with String.valueOf, so an offset of 1024 becomes "1024" and must be parsed
            // back to a number by the reader; an unset offset gives "0".
            return String.valueOf(this.startOffset);
        }

        /* Set by the up-down paginator and the pay page. */
        private int sourceType;
        private int chapterCount;
        /**
         * The discount in tenths: 80 is 8折; 0 for none.
         */
        private int discount;

        public int getSourceType() {
            return this.sourceType;
        }

        public void setChapterCount(int value) {
            this.chapterCount = value;
        }

        public int getDiscount() {
            return this.discount;
        }

        /**
         * Stored without range checks, so negative values or values above 100 are kept as given.
         */
        public void setDiscount(int value) {
            this.discount = value;
        }

}
