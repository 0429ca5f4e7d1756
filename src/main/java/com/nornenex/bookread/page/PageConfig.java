/*
 * Groups plain data holders used in paging: cursor start options, a chapter's offset span in the
 * book, a chapter's page range, page margins, per-line layout settings and a laid-out text line.
 * None of them validates or copies its input; each public field is read and written directly, so a
 * list passed to a constructor is shared with the caller.
 */
package com.nornenex.bookread.page;

import com.nornenex.bookread.paint.PageRenderer;

import java.util.ArrayList;

/**
 * 正文页配置项
 */
public class PageConfig {
    /*
    *游标的初始设置，由PageCursor.setConfig读入
    */
    public static class Options {
        public int index; //章节位置
        public int state; //游标状态
        public long time; //游标时间戳
        public PageRenderer.RenderListener listener;

        public Options(int index, int state, long time, PageRenderer.RenderListener listener) {
            this.index = index;
            this.state = state;
            this.time = time;
            this.listener = listener;
        }
    }
    /*
    *章节在当前书里的offset信息
    */
    public static class ChapterSpan {
        public int startOffset; //章节起始offset
        public int endOffset; //章节终止offset
        public int wordCount;
        public String title;

        /**
         * Takes the offsets as given; nothing checks that endOffset is at least startOffset or
         * that wordCount matches their difference.
         */
        public ChapterSpan(int startOffset, int endOffset, int wordCount,String title) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.wordCount = wordCount;
            this.title = title;
        }
    }
    /*
    * 每一页信息
    */
    public static class PageSpan {
        public int chapterIndex;
        public int startPage;
        public int endPage;
        public String title;

        public PageSpan(int chapterIndex, int startPage, int endPage,String title) {
            this.chapterIndex = chapterIndex;
            this.startPage = startPage;
            this.endPage = endPage;
            this.title = title;
        }
    }
    /*
    *行的页边距设置
    */
    public static class PageMargins {
        public float left;
        public float top;
        public float right;
        public float bottom;

        public PageMargins(float left, float top, float right, float bottom){
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
    /*
    *单行设置
    */
    public static class LineSpec {
        public float marginLeft;
        public float marginTop;
        public float marginRight;
        public float marginBottom;
        public int lineIndex;
        public int lineSpacing;
        public String fontName;

        /**
         * Leaves every field at its default: margins 0, lineIndex and lineSpacing 0, and fontName
         * null.
         */
        public LineSpec(){

        }
        /**
         * Does not set fontName, so it stays null until assigned directly.
         */
        public LineSpec(float marginLeft, float marginTop, float marginRight, float marginBottom, int lineIndex, int lineSpacing){
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            this.lineIndex = lineIndex;
            this.lineSpacing = lineSpacing;
        }
    }
    /*
    *一行信息
    */
    public static class TextLine {
        public int lineIndex; //当前页的行数
        /**
         * Defaults to -1 while endIndex defaults to 0, so a line made by the no-arg constructor
         * can be told apart by its negative start.
         */
        public int startIndex = -1; //当前行在全文里的起始offset
        public int endIndex; //当前行在全文里的终止offset
        public String text;
        public boolean indented;
        /**
         * Holds the list passed in, not a copy, so later changes to that list show in this line.
         */
        public ArrayList<PageMargins> segments; //当前行的split

        public TextLine() {

        }
        /**
         * Leaves indented at false; it is only set by direct field assignment.
         */
        public TextLine(int lineIndex, int startIndex, int endIndex, String text, ArrayList<PageMargins> segments){
            this.lineIndex = lineIndex;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.text = text;
            this.segments = segments;
        }
    }
}
