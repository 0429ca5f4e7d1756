/*
 * Turns one chapter into an ordered list of TextPage items for a scrolling reader, and keeps the
 * sum of their heights. layoutContent runs from the constructor and takes the text from the host's
 * local loader or from the chapter cache, or it stops at a single status item. Otherwise it builds
 * header, separator, paragraph and closing items, each tagged with its list index and a character
 * offset into the chapter. findLineIndex and getLine then map a scroll offset or an index to an
 * item. contentExhausted reports when no text was found or layout failed.
 */
package com.nornenex.bookread.view.updown;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.ReaderState;
import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.UrlConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Splits one chapter's text into the layout items shown by the up-down reader.
public class ChapterPaginator {
    /**
     * Items in display order, rebuilt from scratch by each layoutContent call.
     */
    private ArrayList<TextPage> lines;
    private ChapterInfo progress;
    private ReadPresenter host;
    /**
     * Set true only when no chapter text was found or layout threw; every path that adds items
     * sets it false.
     */
    public boolean contentExhausted;
    /**
     * Characters kept on the same item as the character before them when a line wraps; checked
     * against the character that did not fit.
     */
    private List<Character> closingPunctuation = Arrays.asList(new Character[]{'\u3001', '\uff0c', '\u3002', '.', '\uff1b', ';', '\uff1a', ':', '\uff1f', '?', '\uff01', '!', '\uff09', ')', '\u201d', '\"', '-', '\u3011', ']', '}', '\u2019'});
    /**
     * Characters kept with the character after them; checked against the source character just
     * before the one that did not fit.
     */
    private List<Character> openingPunctuation = Arrays.asList(new Character[]{'(', '\uff08', '\u201c', '\"', '\u3010', '[', '{', '\u2018'});
    /**
     * Sum of lineHeight of the items added so far; the filler item's height is never added to it.
     */
    private int totalHeight;

    /**
     * Lays out at once, so the presenter must already answer isLocalBook, its loaders and its read
     * params when the paginator is built.
     */
    public ChapterPaginator(ReadPresenter presenter, ChapterInfo chapterInfo) {
        this.lines = new ArrayList<>();
        this.host = presenter;
        this.progress = chapterInfo;
        layoutContent();
    }

    public ChapterInfo getProgress() {
        return this.progress;
    }

    /**
     * Only swaps the chapter; the items stay those of the previous chapter until layoutContent is
     * called again.
     */
    public void setProgress(ChapterInfo chapterInfo) {
        this.progress = chapterInfo;
    }

    public int getLineCount() {
        return this.lines.size();
    }

    /**
     * An index past the end is clamped to the last item, so 10 on a 4-item list gives item 3; a
     * negative index, and any index on an empty list, returns null.
     */
    public TextPage getLine(int lineIndex) {
        if (lineIndex >= getLineCount()) {
            lineIndex = getLineCount() - 1;
        }
        if (lineIndex < 0) {
            return null;
        }
        return this.lines.get(lineIndex);
    }

    // Returns the index of the last item whose offset is at or before the given offset.
    public int findLineIndex(float currentScrollOffset) {
        if (this.lines != null && !this.lines.isEmpty()) {
            // Scanning from the end relies on offsets rising through the list; with offsets 0, 40
            // and 95, an offset of 50 returns 1.
            for (int index = this.lines.size() - 1; index >= 0; index--) {
                TextPage line = this.lines.get(index);
                if (line.getScrollOffset() <= currentScrollOffset) {
                    return index;
                }
            }
            // An offset below every item's offset gives 0, the same as an empty list.
            return 0;
        }
        return 0;
    }

    // Measure and group chapter characters into the printable layout pieces used while paging.
    public void layoutContent() {
        String chapterContent;
        TextPage textPage;
        // Clearing first makes a repeated call rebuild the items rather than append to them.
        this.lines.clear();
        this.totalHeight = 0;
        try {
            if (this.host.isLocalBook()) {
                chapterContent = this.host.getBookLoader().getChapterText(this.progress);
                // Null or empty local content is replaced by fixed text, so the local path always
                // lays out text.
                if (chapterContent == null || chapterContent.length() <= 0) {
                    chapterContent = "\u5185\u5bb9\u52a0\u8f7d\u5931\u8d25";
                }
            } else {
                // Status codes are read only when the chapter's source type matches the book's;
                // otherwise the cache is tried directly.
                if (this.progress.getSourceType() == this.host.getBookInfo().getSourceType()) {
                    String resultCodeText = this.host.getReadParams().getStatus();
                    if (DensityUtil.isNumeric(resultCodeText)) {
                        int resultCode = Integer.parseInt(resultCodeText);
                        this.progress.setChapterStatus(resultCode);
                        // These two codes, and the next two, each end layout with a single item of
                        // type 7 or 8 and no text.
                        if (-4 == resultCode || -10 == resultCode) {
                            this.contentExhausted = false;
                            // The book's chapter count is copied into the progress only when it is
                            // positive and the host is auto-turning or preloading.
                            if (this.host.getBookInfo().getChapterCount() > 0 && (this.host.isAutoTurning() || this.host.isPreloading())) {
                                this.progress.setChapterCount(this.host.getBookInfo().getChapterCount());
                            }
                            TextPage tailPage = new TextPage(this.progress, 7);
                            this.lines.add(tailPage);
                            this.totalHeight += tailPage.lineHeight;
                            return;
                        } else if (-7 == resultCode || -6 == resultCode) {
                            this.contentExhausted = false;
                            TextPage pendingPage = new TextPage(this.progress, 8);
                            this.lines.add(pendingPage);
                            this.totalHeight += pendingPage.lineHeight;
                            return;
                        }
                    }
                }
                // A missing cache file leaves the content null, which falls through to
                // contentExhausted = true below.
                String chapterCachePath = UrlConstants.CHAPTER_CACHE_URL + this.progress.getBookId() + "/" + this.progress.getChapterId();
                if (!FileUtils.isFileExists(chapterCachePath)) {
                    chapterContent = null;
                } else {
                    Entity.Chapter chapter = AppManager.getWeakHandler().getChapter(this.progress.getBookId(), this.progress.getChapterId());
                    // A cache file with no stored chapter, or a chapter with no content, gets the
                    // same type 8 item as codes -7 and -6.
                    if (chapter == null || chapter.Content == null) {
                        this.contentExhausted = false;
                        TextPage pendingPage2 = new TextPage(this.progress, 8);
                        this.lines.add(pendingPage2);
                        this.totalHeight += pendingPage2.lineHeight;
                        return;
                    }
                    chapterContent = ChapterContentCodec.buildContent(chapter.Title, chapter.BookId, chapter.Content, chapter.IsVip, true);
                    // The codec marks a VIP chapter this user has not bought; it gets the order item
                    // instead of its text.
                    if (chapterContent != null && chapterContent.startsWith("&NOT_PURCHASE&")) {
                        this.contentExhausted = false;
                        TextPage orderPage = new TextPage(this.progress, 7);
                        this.lines.add(orderPage);
                        this.totalHeight += orderPage.lineHeight;
                        return;
                    }
                }
            }
            if (chapterContent != null && chapterContent.length() != 0) {
                this.contentExhausted = false;
                int chapterLength = chapterContent.length();
                // Word count is the raw character count, whitespace included, so a 3,000-character
                // chapter reports 3,000.
                this.progress.setWordCount(chapterLength);
                TextPage headerPage = new TextPage(this.progress, 2);
                // lineGap holds the item's own index in the list, set just before each add.
                headerPage.lineGap = this.lines.size();
                this.lines.add(headerPage);
                this.totalHeight += headerPage.lineHeight;
                String chapterTitle = this.progress.getChapterTitle();
                int cursor = 0;
                // Title characters fill type 2 items; when appendChar refuses one, a fresh type 2
                // item takes that character and is appended.
                while (cursor < chapterTitle.length()) {
                    char titleChar = chapterTitle.charAt(cursor);
                    if (!headerPage.appendChar(titleChar)) {
                        headerPage = new TextPage(this.progress, 2);
                        headerPage.appendChar(titleChar);
                        headerPage.lineGap = this.lines.size();
                        this.lines.add(headerPage);
                        this.totalHeight += headerPage.lineHeight;
                    }
                    cursor++;
                }
                TextPage separatorPage = new TextPage(this.progress, 5);
                separatorPage.lineGap = this.lines.size();
                this.lines.add(separatorPage);
                this.totalHeight += separatorPage.lineHeight;
                // The first paragraph starts at offset 0 with two char 12288 appended and is
                // flagged selected, meaning built but not yet in the list.
                TextPage currentParagraph = new TextPage(this.progress, 3);
                currentParagraph.setScrollOffset(0);
                currentParagraph.appendChar((char) 12288);
                currentParagraph.appendChar((char) 12288);
                currentParagraph.selected = true;
                int index = 0;
                while (index < chapterLength) {
                    char contentChar = chapterContent.charAt(index);
                    switch (contentChar) {
                        case '\t':
                        case '\n':
                        case '\r':
                            // A line break starts a new indented paragraph unless one is already pending.
                            if (currentParagraph.selected) {
                                break;
                            } else {
                                currentParagraph = new TextPage(this.progress, 3);
                                // The new paragraph's offset is the index of the break character
                                // itself.
                                currentParagraph.setScrollOffset(index);
                                currentParagraph.appendChar((char) 12288);
                                currentParagraph.appendChar((char) 12288);
                                currentParagraph.selected = true;
                                break;
                            }
                        default:
                            // Spaces and char 12288 in the text are dropped, including any the
                            // source already puts at the start of a paragraph.
                            if (contentChar == ' ' || contentChar == 12288) {
                                break;
                            } else {
                                // A pending paragraph joins the list only when its first visible
                                // character arrives, so runs of breaks or a trailing break add no
                                // empty paragraph.
                                if (currentParagraph.selected) {
                                    currentParagraph.lineGap = this.lines.size();
                                    this.lines.add(currentParagraph);
                                    currentParagraph.selected = false;
                                    this.totalHeight += currentParagraph.lineHeight;
                                }
                                if (!currentParagraph.appendChar(contentChar)) {
                                    // Keep an opening mark with the next character and a closing mark with the previous one.
                                    UpDownInfo upDownInfo = null;
                                    int scrollOffset = index;
                                    // If the previous character is an opening mark or this one is
                                    // a closing mark, the last piece of the full item moves down
                                    // and the offset steps back one; a wrap at index 120 on a
                                    // closing mark gives offset 119.
                                    if (this.openingPunctuation.contains(chapterContent.charAt(index - 1)) || this.closingPunctuation.contains(Character.valueOf(contentChar))) {
                                        upDownInfo = currentParagraph.pollLastLine();
                                        scrollOffset = index - 1;
                                    }
                                    // Continuation items use type 0, unlike the type 3 item that
                                    // opens a paragraph, and are added to the list at once.
                                    currentParagraph = new TextPage(this.progress, 0);
                                    if (upDownInfo != null) {
                                        currentParagraph.appendChar(upDownInfo.title.charAt(0));
                                    }
                                    currentParagraph.setScrollOffset(scrollOffset);
                                    currentParagraph.appendChar(contentChar);
                                    currentParagraph.lineGap = this.lines.size();
                                    this.lines.add(currentParagraph);
                                    this.totalHeight += currentParagraph.lineHeight;
                                    break;
                                } else {
                                    break;
                                }
                            }
                    }
                    index++;
                }
                ReaderState state = this.host.getReaderState();
                // A type 6 item follows the text only when the reader state allows auto turn and
                // has a non-empty cover path; its title is that path, and it is selected when
                // charging is nonzero.
                if (state != null && state.isAutoTurnAllowed() && state.coverPath != null && state.coverPath.length() > 0) {
                    TextPage promoPage = new TextPage(this.progress, 6);
                    promoPage.lineGap = this.lines.size();
                    // Offset chapterLength + 1 lies past every text offset, so findLineIndex
                    // reaches these closing items only after the last character.
                    promoPage.setScrollOffset(chapterLength + 1);
                    promoPage.setTitle(state.coverPath);
                    promoPage.setSelected(state.charging != 0);
                    this.lines.add(promoPage);
                    this.totalHeight += promoPage.lineHeight;
                }
                TextPage trailerPage = new TextPage(this.progress, 4);
                trailerPage.lineGap = this.lines.size();
                trailerPage.setScrollOffset(chapterLength + 1);
                this.lines.add(trailerPage);
                this.totalHeight += trailerPage.lineHeight;
                // When the items are shorter than the content area, a type 9 item fills the rest,
                // for example 1800 - 1200 = 600.
                if (this.totalHeight < ReadLayoutConfig.getInstance().contentHeight) {
                    TextPage fillerPage = new TextPage(this.progress, 9);
                    fillerPage.lineGap = this.lines.size();
                    fillerPage.setScrollOffset(chapterLength + 1);
                    fillerPage.lineHeight = ReadLayoutConfig.getInstance().contentHeight - this.totalHeight;
                    this.lines.add(fillerPage);
                    return;
                }
                return;
            }
            // Reached only when remote content is null or empty, since the local path always has
            // text by now.
            this.contentExhausted = true;
        } catch (Throwable e) {
            e.printStackTrace();
            // A throw anywhere in layout drops the partial items and reports the chapter as
            // exhausted.
            this.lines.clear();
            this.totalHeight = 0;
            this.contentExhausted = true;
        }
    }
}
