/*
 * Lays out and draws one row of reading text. appendChar is fed characters one at a time: CJK
 * ideographs and other non-letters become single items, runs of Latin letters are buffered into
 * one word item, and pageHeight tracks the width used so far. When the next character would pass
 * the content width, the row is closed, layoutLines justifies the items across it and appendChar
 * returns false so the caller can start a new row. setLayoutType picks row height and paint by
 * style code, and the draw methods paint each item at its x on the baseline.
 */
package com.nornenex.bookread.view.updown;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.DensityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextPage {
    private ChapterInfo chapter;
    private int paddingTop;
    private Paint paint;
    private StringBuilder lineBuffer;
    public int lineGap;
    /**
     * Each item keeps its text in title, its pixel width in startPage and its x position in
     * endPage.
     */
    private List<UpDownInfo> lines;
    public int lineHeight;
    public int baseline;
    public boolean selected;
    private boolean hasTitle;
    private String title;
    public int layoutType;
    private int viewWidth;
    /**
     * Holds the horizontal width used so far, not a height; layoutLines sets it to viewWidth once
     * the row is closed.
     */
    public int pageHeight;
    private int scrollOffset;

    public TextPage(ChapterInfo chapterInfo, int layoutType) {
        this.paint = ReadLayoutConfig.getInstance().textPaint;
        this.lineBuffer = new StringBuilder();
        this.lines = new ArrayList<UpDownInfo>();
        this.layoutType = 0;
        this.chapter = chapterInfo;
        this.viewWidth = ReadLayoutConfig.getInstance().contentWidth;
        this.setLayoutType(layoutType);
    }

    /**
     * Codes with no case leave lineHeight at its previous value; the baseline is always set 5 dp
     * above the row bottom.
     */
    public void setLayoutType(int layoutType) {
        switch (layoutType) {
            // Title rows switch to the bold title paint, so later measuring and drawing use its
            // larger size.
            case 2: {
                this.paint = ReadLayoutConfig.getInstance().titlePaint;
                this.lineHeight = DensityUtil.dp2px(5.0F) + (int) this.paint.getTextSize();
                break;
            }

            case 1: {
                // Cover rows span the full content height plus 10 dp.
                this.lineHeight = DensityUtil.dp2px(10.0F) + ReadLayoutConfig.getInstance().contentHeight;
                break;
            }

            case 9:
            case 8:
            case 7: {
                this.lineHeight = ReadLayoutConfig.getInstance().contentHeight;
                break;
            }

            case 3:
            case 6: {
                this.lineHeight = ReadLayoutConfig.getInstance().spacingAbove;
                break;
            }

            case 5: {
                this.lineHeight = DensityUtil.dp2px(10.0F);
                break;
            }

            case 4: {
                this.lineHeight = DensityUtil.dp2px(105.0F);
                break;
            }

            case 0: {
                this.lineHeight = ReadLayoutConfig.getInstance().spacingBelow;
            }
        }

        this.layoutType = layoutType;
        this.baseline = this.lineHeight - DensityUtil.dp2px(5.0F);
    }

    private void drawCover(Canvas canvas, int n) {
    }

    public void draw(Canvas canvas) {
        this.drawLines(canvas, 0);
    }

    public void drawWithPadding(Canvas canvas) {
        this.drawLines(canvas, this.paddingTop);
    }

    /**
     * n is the vertical offset added to the baseline. Style 5 draws a 1 dp rule across the row
     * instead of text, setting the stroke width on the shared paint object, so it stays set for
     * other rows using that paint.
     */
    private void drawLines(Canvas canvas, int n) {
        int n2 = 0;
        switch (this.layoutType) {

            case 1: {
                this.drawCover(canvas, n);
                return;
            }

            case 5: {
                this.paint.setStrokeWidth(DensityUtil.dp2px(1.0F));
                canvas.drawLine(0.0f, (float) (this.baseline + n), (float) this.viewWidth, (float) (this.baseline + n), this.paint);
                return;
            }

        }

        while (n2 < this.lines.size()) {
            UpDownInfo upDownInfo = this.lines.get(n2);
            canvas.drawText(upDownInfo.title, (float) upDownInfo.endPage, (float) (this.baseline + n), this.paint);
            ++n2;
        }
    }

    /**
     * Stores into hasTitle; the public selected field is separate and is not touched here.
     */
    public void setSelected(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isSelected() {
        return this.hasTitle;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public void setPaddingTop(int n) {
        this.paddingTop = n;
    }

    public int getBaselineY() {
        return this.baseline + this.paddingTop;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    /**
     * Returns the x of the first item whose midpoint lies past n, so a position snaps to an item
     * start; e.g. items at x 0 (width 20) and x 35 (width 30): n 5 gives 0, n 12 gives 35. Past
     * every midpoint it returns the used width, and style 3 rows skip their first two items.
     */
    public int getLineStartAt(int n) {
        int n2 = 0;
        if (this.layoutType == 3) {
            n2 = 2;
        }
        while (n2 < this.lines.size()) {
            UpDownInfo upDownInfo = this.lines.get(n2);
            if (upDownInfo.endPage + upDownInfo.startPage / 2 > n) {
                return upDownInfo.endPage;
            }
            ++n2;
        }
        return this.pageHeight;
    }

    public ChapterInfo getChapter() {
        return this.chapter;
    }

    public int getLineGap() {
        return this.lineGap;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * Removes the last item and re-justifies the rest; returns null when the row is empty.
     */
    public UpDownInfo pollLastLine() {
        UpDownInfo remove = null;
        if (this.lines.size() > 0) {
            remove = this.lines.remove(this.lines.size() - 1);
            this.layoutLines();
        }
        return remove;
    }

    /**
     * Selects items by start x in the half-open range [n, n2).
     */
    public String getTextBetween(int n, int n2) {
        StringBuilder sb = new StringBuilder();
        int n3 = 0;
        while (n3 < this.lines.size()) {
            UpDownInfo upDownInfo = this.lines.get(n3);
            if (upDownInfo.endPage >= n && upDownInfo.endPage < n2) {
                sb.append(upDownInfo.title);
            }
            ++n3;
        }
        return sb.toString();
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        while (n < this.lines.size()) {
            sb.append(this.lines.get(n).title);
            ++n;
        }
        return sb.toString();
    }

    public UpDownInfo getLine(int n) {
        return this.lines.get(n);
    }

    /**
     * For style 3 returns twice the first item's width, the same amount layoutLines leaves out of
     * the spread; needs at least one item.
     */
    public int getHeaderHeight() {
        int n = 0;
        if (this.layoutType == 3) {
            n = 2 * this.lines.get(0).startPage;
        }
        return n;
    }

    public int getLineCount() {
        return this.lines.size();
    }

    /**
     * True when the top of the text (baseline minus text size) would sit above 0.
     */
    boolean isOverflowing() {
        return this.getBaselineY() - this.getSpacingHeight() < 0;
    }

    /**
     * Cover rows never count as past the content height.
     */
    boolean isBeyondPage() {
        if (this.layoutType != 1) {
            if (this.getBaselineY() > ReadLayoutConfig.getInstance().contentHeight) {
                return true;
            }
        }
        return false;
    }

    boolean canFitLine() {
        return !this.isOverflowing() && !this.isBeyondPage();
    }

    @Override
    public String toString() {
        String textBetween = this.getTextBetween(0, this.pageHeight);
        switch (this.layoutType) {
            default: {
                return textBetween;
            }
            case 3: {
                return "\n" + textBetween;
            }
            case 2: {
                if (this.lineGap > 0) {
                    return textBetween;
                }
                return "\n" + textBetween;
            }
        }
    }

    /**
     * Also serves as the advance width of a CJK glyph in appendChar.
     */
    public int getSpacingHeight() {
        if (this.layoutType == 1) {
            return this.lineHeight / 2;
        }
        return (int) this.paint.getTextSize();
    }

    // Spreads the free width of the line evenly between its items
    private void layoutLines() {
        int n = 0;
        int n2 = 0;
        Iterator<UpDownInfo> iterator = this.lines.iterator();
        while (iterator.hasNext()) {
            n2 += iterator.next().startPage;
        }
        // size is the number of gaps. For style 3 twice item 0's width is taken from the sum, two
        // items are dropped from the count and spreading starts at item 2's current x, so the
        // first two items keep their places; this needs at least three items.
        int size = this.lines.size() - 1;
        if (this.layoutType == 3) {
            n2 -= 2 * this.lines.get(0).startPage;
            size -= 2;
            n = this.lines.get(2).endPage;
        }
        // A single item is left where it is and pageHeight is not reset.
        if (size == 0) {
            return;
        }
        // Free width gives n4 per gap, and the remainder n5 adds one extra pixel to each of the
        // first n5 gaps; e.g. viewWidth 100, widths 20, 30, 21: free 29, n4 14, n5 1, giving x 0,
        // 35, 79 and the last item ending at 100.
        int n3 = this.viewWidth - n - n2;
        int n4 = n3 / size;
        int n5 = n3 % size;
        int n6 = 0;
        if (this.layoutType == 3) {
            n6 = 2;
        }
        int i = n6;
        int n7 = n;
        while (i < this.lines.size()) {
            final UpDownInfo upDownInfo = this.lines.get(i);
            upDownInfo.endPage = n7;
            if (i - n6 < n5) {
                n7 = 1 + (n7 + upDownInfo.startPage + n4);
            }
            else {
                n7 += upDownInfo.startPage + n4;
            }
            ++i;
        }
        this.pageHeight = this.viewWidth;
    }

    /**
     * Width n is the text size for CJK ideographs, otherwise the measured glyph width; a CJK
     * glyph, or a Latin letter starting a word, is preceded by paragraphGap. When c would pass
     * viewWidth it is not consumed: the pending word is flushed, the row is justified and false is
     * returned.
     */
    public boolean appendChar(final char c) {
        final boolean b2 = this.isLatinLetter(c);
        int n = this.getSpacingHeight();
        int paragraphGap;
        if (this.isCjkChar(c)) {
            paragraphGap = ReadLayoutConfig.getInstance().paragraphGap;
        }
        else {
            n = (int) this.paint.measureText(String.valueOf(c));
            if (b2 && this.lineBuffer.length() == 0) {
                paragraphGap = ReadLayoutConfig.getInstance().paragraphGap;
            }
            else {
                paragraphGap = 0;
            }
        }
        if (n + paragraphGap + this.pageHeight > this.viewWidth) {
            if (this.lineBuffer.length() > 0) {
                final UpDownInfo upDownInfo = new UpDownInfo();
                upDownInfo.title = this.lineBuffer.toString();
                upDownInfo.startPage = (int) this.paint.measureText(this.lineBuffer.toString());
                this.lines.add(upDownInfo);
                this.lineBuffer.setLength(0);
            }
            this.layoutLines();
            return false;
        }
        // Any non-letter ends the buffered word: the word becomes an item whose x is worked back
        // from the used width, and c becomes its own item. The first item on a row sits at x 0
        // with its gap dropped, so a row never starts indented by the gap.
        if (!b2) {
            if (this.lineBuffer.length() > 0) {
                final UpDownInfo upDownInfo2 = new UpDownInfo();
                upDownInfo2.title = this.lineBuffer.toString();
                upDownInfo2.startPage = (int) this.paint.measureText(this.lineBuffer.toString());
                this.lineBuffer.setLength(0);
                upDownInfo2.endPage = this.pageHeight - upDownInfo2.startPage - ReadLayoutConfig.getInstance().paragraphGap;
                if (this.lines.size() == 0) {
                    upDownInfo2.endPage = 0;
                    paragraphGap = 0;
                }
                this.lines.add(upDownInfo2);
            }
            final UpDownInfo upDownInfo3 = new UpDownInfo();
            upDownInfo3.endPage = paragraphGap + this.pageHeight;
            if (this.lines.size() == 0) {
                upDownInfo3.endPage = 0;
                paragraphGap = 0;
            }
            upDownInfo3.title = String.valueOf(c);
            upDownInfo3.startPage = n;
            this.lines.add(upDownInfo3);
        }
        else {
            // A word still in lineBuffer is not an item yet, so draw and getText miss it until a
            // non-letter or an overflow flushes it, though its width already counts in pageHeight.
            this.lineBuffer.append(c);
        }
        this.pageHeight = this.pageHeight + paragraphGap + n;
        return true;
    }

    private boolean isLatinLetter(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
    }

    private boolean isCjkChar(char c) {
        // Only ideographs up to U+9FBB count; CJK punctuation is measured like any other
        // non-letter.
        return c >= '\u4e00' && c <= '\u9fbb';
    }


}
