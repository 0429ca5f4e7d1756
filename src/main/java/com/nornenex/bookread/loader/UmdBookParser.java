/*
 * Loads an e-book file and serves its text by chapter. load() checks a four-byte signature, then
 * reads the property records, the chapter table and the content blocks in one forward pass over a
 * single stream. It counts the bytes used by the first two sections in mByteCounter. The content
 * pass inflates each compressed block only to record, in mContentDataList, its byte range in the
 * decompressed UTF-16LE text. getChapterText later reopens the file, skips mByteCounter bytes and
 * inflates just the blocks covering the requested range, so load() must have succeeded before text
 * or size queries.
 */
package com.nornenex.bookread.loader;

import android.graphics.BitmapFactory;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.account.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

@SuppressWarnings("deprecation")
public class UmdBookParser implements BookLoader {

    /**
     * Logging configuration passed to every Logger call here; the tag is this class's simple name.
     */
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return UmdBookParser.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    /**
     * Bytes consumed by the signature, property and catalog sections, which is the file offset
     * where content blocks start. getTextRange skips exactly this many bytes, so every read or
     * skip in those sections must add its length here; parseBookContent does not add to it.
     */
    private int mByteCounter;
    /**
     * 文件路径
     */
    private String mFilePath;
    /**
     * 内容数据
     */
    private List<Map<String, String>> mContentDataList = new ArrayList<Map<String, String>>();
    /**
     * meta
     */
    private BookMeta mBookMeta;

    /**
     * Cleared by parseBookProperty or parseBookCatalog on any failure or an implausible chapter
     * count; load() then returns false before scanning content.
     */
    private boolean mIsChaptersNormal = true;
    /**
     * Chapters in file order, with start and end offsets in UTF-16 characters (table byte offsets
     * halved); null until the catalog is parsed and again after release().
     */
    private List<ReadParams> mChapters;

    public UmdBookParser(String filePathIn, String fileNameOut) {
        mFilePath = filePathIn;
    }

    @Override
    public boolean load() {
        File file = new File(mFilePath);
        if (!file.exists()) {
            Logger.error(LOG, "file not exists");
            return false;
        }
        try {
            mBookMeta = new BookMeta();
            mByteCounter = 0;
            byte[] buffer = new byte[4];
            FileInputStream fileIn = new FileInputStream(file);
            fileIn.read(buffer);

            // Any other first four bytes reject the file; the counter starts at 4 so it covers the
            // signature.
            if ((buffer[0] == -119) && (buffer[1] == -101) && (buffer[2] == -102) && (buffer[3] == -34)) {
                mByteCounter += 4;
                parseBookProperty(fileIn);
                parseBookCatalog(fileIn);
                if(!mIsChaptersNormal){
                    fileIn.close();
                    return false;
                }
                parseBookContent(fileIn);
                Logger.debug(LOG, "init------------------->mContentDataList size: " + mContentDataList.size());
                fileIn.close();
                return true;
            } else {
                Logger.error(LOG,"init---->this is not a umd file");
                fileIn.close();
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getChapterText(ChapterInfo chapter) {
        // Chapter offsets count two-byte characters, so they are doubled into byte offsets, and
        // the end gets +1 to include both bytes of its last character: offsets 100..250 become
        // bytes 200..501.
        return getTextRange(chapter.getStartOffset() * 2L, chapter.getEndOffset() * 2L + 1L);
    }

    @Override
    public List<ReadParams> getChapters() {
        return mChapters;
    }

    @Override
    public void release() {
        // Only the chapter list is dropped; mBookMeta and the block table remain, so getTextRange
        // still works.
        if (mChapters != null) {
            mChapters.clear();
        }
        mChapters = null;
    }

    @Override
    public long getTotalNumber() {
        return mBookMeta.getSize();
    }

    // ============================================================
    /**
     * 解析书籍属性
     */
    private void parseBookProperty(FileInputStream umdIn) {
        Logger.debug(LOG, "-----------------parseBookProperty------------->");
        try {
            // Each string record is read as a skip (12 bytes before the first, 4 before the rest),
            // one length byte, then length minus 5 bytes of UTF-16LE text; a length byte of 13
            // gives 8 bytes, four characters. Order: title, author, year, month, day, gender,
            // publisher, vendor.
            umdIn.skip(12);
            mByteCounter += 12;
            // A length byte below 5, or -1 at end of file, makes this negative, so readString
            // throws and the catch marks the book invalid.
            int length = umdIn.read() - 5;
            mByteCounter += 1;
            mBookMeta.setTitle(readString(length, umdIn));
            Logger.info(LOG, "parseBookProperty------------->length，mByteCounter: " + length + ", "
                    + mByteCounter);
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter++;

            mBookMeta.setAuthor(readString(length, umdIn));
            Logger.info(LOG, "parseBookProperty------------->author: " + mBookMeta.getAuthor());
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter += 1;

            String year = readString(length, umdIn);
            Logger.info(LOG, "parseBookProperty------------->year: " + year);
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter += 1;

            String month = readString(length, umdIn);
            Logger.info(LOG, "parseBookProperty------------->month: " + month);
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter += 1;

            String day = readString(length, umdIn);
            mBookMeta.setDateString(year + "-" + month + "-" + day);
            Logger.info(LOG, "parseBookProperty------------->day: " + day);
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter += 1;

            // Gender and vendor are read only to keep the stream and mByteCounter aligned; they
            // are logged and dropped.
            String gender = readString(length, umdIn);
            Logger.info(LOG, "parseBookProperty------------->gender: " + gender);
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter += 1;

            mBookMeta.setPublisher(readString(length, umdIn));
            Logger.info(LOG, "parseBookProperty------------->publisher: " + mBookMeta.getPublisherName());
            umdIn.skip(4);
            mByteCounter += 4;
            length = umdIn.read() - 5;
            mByteCounter += 1;

            String vendor = readString(length, umdIn);
            Logger.info(LOG, "parseBookProperty------------->vendor: " + vendor);
            umdIn.skip(5);
            mByteCounter += 5;
            byte[] bufferTotalNumber = new byte[4];
            umdIn.read(bufferTotalNumber);
            mByteCounter += 4;
            // Total decompressed text length in bytes, little-endian, halved into characters:
            // 20000 bytes gives size 10000.
            int totalNumber = readInt(bufferTotalNumber);
            mBookMeta.setSize(totalNumber / 2);
            Logger.info(LOG, "parseBookProperty------------->totalNumber: " + mBookMeta.getSize());
        } catch (Throwable e) {
            e.printStackTrace();
            mIsChaptersNormal = false;
        }
    }

    /**
     * 解析书籍目录
     */
    private void parseBookCatalog(FileInputStream umdIn) {
        Logger.debug(LOG, "-----------------parseBookCatalog------------->");
        try {
            umdIn.skip(14);
            mByteCounter += 14;
            byte[] buffer = new byte[4];
            umdIn.read(buffer);
            mByteCounter += 4;
            // The field holds the table length including 9 header bytes, each entry a 4-byte
            // offset: 49 gives (49 - 9) / 4 = 10 chapters. A value below 9 gives a negative count,
            // which throws at the array allocation and is caught below.
            int chapterNumber = (readInt(buffer) - 9) / 4;
            /**读到的是 章节数*/

            Logger.info(LOG, "init11111-------->chapterNumber: " + chapterNumber);
            if (chapterNumber >= 10000) {
                mIsChaptersNormal = false;
                return;
            }
            int chapterOffset[] = new int[chapterNumber];
            int validChapterOffset[] = new int[chapterNumber];
            mChapters = new ArrayList<ReadParams>();
            int k = 0;
            int chapterDuplicateCount = 0;
            for (k = 0; k < chapterNumber; k++) {
                umdIn.read(buffer);
                mByteCounter += 4;
                chapterOffset[k] = readInt(buffer);
                // An offset lower than the previous one is taken as a wrap, and it and every later
                // offset are raised by 0xffff per wrap seen so far: offsets 65000 then 200 become
                // 65000 and 200 + 65535 = 65735.
                if (k > 0 && chapterOffset[k] < chapterOffset[k - 1]) {
                    chapterDuplicateCount++;
                }
                validChapterOffset[k] = chapterOffset[k] + 0xffff * chapterDuplicateCount;

                ReadParams item = null;
                int index = mChapters.size();
                item = new ReadParams();
                // Each new chapter's start also closes the previous chapter, so chapter k ends
                // where k + 1 begins.
                item.setStartOffset(validChapterOffset[k] / 2);
                if (index > 0) {
                    ReadParams itemPre = mChapters.get(index - 1);
                    itemPre.setEndOffset(item.getStartOffset());
                }
                item.setChapterIndex(index);
                mChapters.add(item);
            }
            if (mChapters.size() > 0) {
                ReadParams item = mChapters.get(mChapters.size() - 1);
                // The last chapter ends at character size - 1, which getChapterText maps to byte
                // size * 2 - 1, the same value getTextRange clamps to, so the final chapter is not
                // trimmed to a line break.
                item.setEndOffset(mBookMeta.getSize() - 1);
            }
            umdIn.skip(18);
            mByteCounter += 18;
            k = 0;
            for (k = 0; k < chapterNumber; k++) {
                // Each name record is one length byte (no 5-byte adjustment) and that many bytes
                // of UTF-16LE text; the counter gets the length byte here and the text inside
                // readString.
                int cusNameSize = umdIn.read();
                String cusName = readString(cusNameSize, umdIn);
                // Text through the first ']' is dropped when something follows it: '[1]Intro'
                // becomes 'Intro', while a name ending in ']' is kept whole.
                int pos = cusName.indexOf("]");
                if (pos >= 0 && pos + 1 < cusName.length()) {
                    cusName = cusName.substring(pos + 1);
                }
                ReadParams readParams = mChapters.get(k);
                readParams.setChapterName(cusName);
                mByteCounter += 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            mIsChaptersNormal = false;
        }
    }

    /**
     * 解析书籍主体
     */
    private void parseBookContent(FileInputStream umdIn) {
        Logger.debug(LOG, "-----------------parseBookContent------------->");
        // Blocks are inflated until a control record of type 129 turns this off; later blocks are
        // skipped unread.
        boolean gzip = true;
        boolean stopRunning = false;
        int chapterIdx = 0;
        int pageIdx = 0;
        while (!stopRunning) {
            try {
                // A leading 35 marks a control record: type 130 ends the pass after 7 more bytes,
                // any other type is skipped by its own length byte minus 5. Any other leading byte
                // is treated as the start of a content block.
                int i = umdIn.read();
                if (i == 35) {
                    i = umdIn.read();
                    if (i == 130) {
                        umdIn.skip(3);
                        umdIn.skip(4);
                        stopRunning = true;
                    } else {
                        if (i == 129) {
                            gzip = false;
                        }
                        umdIn.skip(2);
                        umdIn.skip(umdIn.read() - 5);
                    }
                } else {
                    if (gzip) {
                        /** 跳过4字节 */
                        umdIn.skip(4);
                        byte[] buffer2 = new byte[4];
                        umdIn.read(buffer2);
                        // The stored length includes 9 header bytes. At end of file read() leaves
                        // buffer2 zero, the length becomes -9, checkBlockLength throws and the
                        // catch ends the loop.
                        byte[] bufCompressed = new byte[checkBlockLength(readInt(buffer2) - 9, umdIn)];
                        umdIn.read(bufCompressed);
                        byte[] bufText = inflate(bufCompressed);
                        // Offsets are inclusive and run over the concatenated decompressed text: a
                        // first block inflating to 65536 bytes gets 0..65535 and the next begins
                        // at 65536. getTextRange depends on this list being in file order.
                        Map<String, String> cData = new HashMap<String, String>();
                        cData.put("id", "" + chapterIdx);

                        cData.put("beginIndex", "" + pageIdx);
                        pageIdx += bufText.length;
                        cData.put("endIndex", "" + (pageIdx - 1));
                        mContentDataList.add(cData);
                        chapterIdx++;
                    } else {
                        umdIn.skip(4);
                        byte[] buffer2 = new byte[4];
                        umdIn.read(buffer2);
                        int unCompLen = readInt(buffer2) - 9;
                        // A negative length, including the all-zero buffer left at end of file,
                        // stops the pass.
                        if (unCompLen >= 0) {
                            umdIn.skip(unCompLen);
                        } else {
                            stopRunning = true;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * 解析书籍封面
     */
    private void parseBookCover(FileInputStream umdIn) {
        try {
            byte[] buffer = new byte[4];
            umdIn.skip(5);
            umdIn.read(buffer);
            byte[] uncompBytes = new byte[checkBlockLength(readInt(buffer), umdIn)];
            umdIn.read(uncompBytes);
            BitmapFactory.decodeByteArray(uncompBytes, 0,
                    uncompBytes.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards allocations sized from file data: the length must be non-negative and no more than
     * available() reports for the rest of the file.
     */
    private static int checkBlockLength(int length, FileInputStream in) throws IOException {
        if (length < 0 || length > in.available()) {
            throw new IOException("invalid block length: " + length);
        }
        return length;
    }

    /**
     * Bytes are decoded as UTF-16 little-endian by prepending the FF FE byte-order mark for the
     * 'Unicode' charset, then re-encoded with the platform default charset and decoded as UTF-8.
     * Advances mByteCounter by length, so callers count only their own skips and length bytes.
     */
    private String readString(int length, FileInputStream umdIn) throws IOException {
        byte[] byBuffer = new byte[length];
        umdIn.read(byBuffer);
        mByteCounter += length;
        String out = "";
        byte[] resizedbyBuffer = new byte[byBuffer.length + 2];
        resizedbyBuffer[0] = (byte) 0xff;
        resizedbyBuffer[1] = (byte) 0xfe;
        System.arraycopy(byBuffer, 0, resizedbyBuffer, 2, byBuffer.length);
        out = new String(resizedbyBuffer, "Unicode");
        out = new String(out.getBytes(), "UTF-8");
        return out;
    }

    /**
     * 从4个字节中按小端序读取int
     */
    public static int readInt(byte[] b) {
        // b[0] is the lowest byte; each shifted byte is masked because Java bytes are signed and
        // would sign-extend: {0x31, 0, 0, 0} gives 49, {0x10, 0x27, 0, 0} gives 10000.
        return b[0] & 0xff | b[1] << 8 & 0xff00 | b[2] << 16 & 0xff0000 | b[3] << 24 & 0xff000000;
    }

    /**
     * inflate returns 0 once the zlib stream finishes or needs more input, ending the loop;
     * malformed data is rethrown as IllegalArgumentException after the Inflater is released.
     */
    public static byte[] inflate(byte[] inputByte) {
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(inputByte);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = decompresser.inflate(buf)) != 0) {
                o.write(buf, 0, n);
            }
            inputByte = o.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            decompresser.end();
            throw new IllegalArgumentException("corrupt compressed data", e);
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        decompresser.end();
        return inputByte;
    }

    @SuppressWarnings("resource")
    public String getTextRange(long begin, long end) {
        String UnicodeString = null;
        // begin and end are inclusive byte offsets into the decompressed text; end is clamped to
        // the last byte, size * 2 - 1.
        if (begin < 0) {
            begin = 0;
        }
        if (end > mBookMeta.getSize() * 2 - 1) {
            end = mBookMeta.getSize() * 2 - 1;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(mFilePath);
            /** 跳过mByteCounter字节 */
            in.skip(mByteCounter);

            // first content block that contains begin
            int i = 0;
            // The first block whose endIndex reaches begin holds the first byte: with blocks
            // 0..65535 and 65536..131071, begin 70000 gives i = 1. An offset past the last block
            // runs off the list and the exception is caught below, returning null.
            while (Integer.valueOf(mContentDataList.get(i).get("endIndex")) < begin) {
                i++;
            }
            // last content block that contains end
            int k = i;
            while (Integer.valueOf(mContentDataList.get(k).get("endIndex")) < end) {
                k++;
            }
            int m = 0;
            // Two bytes for the FF FE mark plus end - begin + 1 data bytes; partial[j] holds text
            // byte begin + j - 2.
            long len = end - begin + 3;
            byte[] partial = new byte[(int) len];
            partial[0] = -1;
            partial[1] = -2;
            // Blocks 0..k are visited in file order. The stream is scanned to the next byte 36,
            // passing control records; then 4 bytes are skipped and 4 give the length minus 9.
            // Blocks before i are skipped without inflating.
            while (m <= k) {
                int b = in.read();
                while (b != 36) {
                    if (b == -1) {
                        throw new IOException("unexpected end of data");
                    }
                    b = in.read();
                }
                in.skip(4);
                byte[] uncompBytes = new byte[4];
                in.read(uncompBytes);
                int compLen = checkBlockLength(readInt(uncompBytes) - 9, in);
                if (m < i) {
                    in.skip(compLen);
                    m++;
                } else {
                    byte[] bufCompressed = new byte[compLen];
                    in.read(bufCompressed);
                    byte[] bufText = inflate(bufCompressed);
                    int beginPos = Integer.valueOf(mContentDataList.get(m).get("beginIndex"));
                    int endPos = Integer.valueOf(mContentDataList.get(m).get("endIndex"));
                    // In every branch bufText index = partial index + begin - beginPos - 2. The
                    // branches differ only in range: a lone block fills to len - 1, the first
                    // stops at its endPos, the last starts at its beginPos, a middle block covers
                    // beginPos..endPos.
                    if (m == i) {
                        if (i == k) {
                            long n = begin - beginPos - 2;
                            // partial[2] is copied before the loop so the preceding-byte check
                            // never reads the byte-order mark.
                            partial[2] = bufText[(int) (2 + n)];
                            int j = 3;
                            while (j < len) {
                                // Bytes 0x29 then 0x20 form the little-endian code unit U+2029,
                                // rewritten as 0x0A 0x00, a newline, which the trimming below
                                // relies on.
                                if ((bufText[(int) ((j + n))] == 32)
                                        && (bufText[(int) ((j + n) - 1)] == ')')) {
                                    partial[j] = 0;
                                    partial[(j - 1)] = 10;
                                } else {
                                    partial[j] = bufText[(int) (j + n)];
                                }
                                j++;
                            }
                        } else {
                            long n = begin - beginPos - 2;
                            long q = endPos - begin;
                            partial[2] = bufText[(int) (2 + n)];
                            int j = 3;
                            while (j <= q + 2) {
                                if ((bufText[(int) ((j + n))] == 32)
                                        && (bufText[(int) (j + n - 1)] == ')')) {
                                    partial[j] = 0;
                                    partial[(j - 1)] = 10;
                                } else {
                                    partial[j] = bufText[(int) (j + n)];
                                }
                                j++;
                            }
                        }
                    } else if (m == k) {
                        // q places this block's first byte relative to partial[2]: begin 60000 and
                        // beginPos 65536 put it at partial[5538].
                        long n = begin - beginPos - 2;
                        long q = beginPos - begin;
                        partial[(int) (2 + q)] = bufText[(int) (2 + q + n)];
                        int j = (int) (3 + q);
                        while (j < len) {
                            if ((bufText[(int) (j + n)] == 32)
                                    && (bufText[(int) (j + n - 1)] == ')')) {
                                partial[j] = 0;
                                partial[(j - 1)] = 10;
                            } else {
                                partial[j] = bufText[(int) (j + n)];
                            }
                            j++;
                        }
                    } else {
                        // Roles shift here: q is the index shift, p places the block's first byte,
                        // n its last.
                        long n = endPos - begin;
                        long q = begin - beginPos - 2;
                        long p = beginPos - begin;
                        partial[(int) (2 + p)] = bufText[(int) (2 + p + q)];
                        int j = (int) (3 + p);
                        while (j <= n + 2) {
                            if ((bufText[(int) (j + q)] == 32)
                                    && (bufText[(int) (j + q - 1)] == ')')) {
                                partial[j] = 0;
                                partial[(j - 1)] = 10;
                            } else {
                                partial[j] = bufText[(int) (j + q)];
                            }
                            j++;
                        }
                    }
                    m++;
                }
            }
            try {
                UnicodeString = new String(partial, "Unicode");
                int lastNewline = UnicodeString.lastIndexOf("\n");
                // Unless the range reaches the book's end, text after the last newline is cut so
                // the result ends on a full line; with no newline, lastIndexOf gives -1 and the
                // result is empty.
                if (end != mBookMeta.getSize() * 2 - 1) {
                    UnicodeString = UnicodeString.substring(0, lastNewline + 1);
                }
                in.close();
                return UnicodeString;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, including an out-of-range block lookup.
        return null;
    }
}
