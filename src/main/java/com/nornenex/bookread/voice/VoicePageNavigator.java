/*
 * Keeps one page's lines and a cursor, and hands out one line at a time. Each line goes to the
 * SpeechCallback, and a VoiceEvent is posted through EventBusWrapper so listeners can highlight
 * it. Other methods post events to load the next page, jump chapters or request page content.
 * VoiceController is the only caller shown.
 */
package com.nornenex.bookread.voice;

import java.util.List;

import com.nornenex.account.Logger;

import org.greenrobot.eventbus.EventBusWrapper;
import org.greenrobot.eventbus.VoiceEvent;

public class VoicePageNavigator {

    protected List<String> pageLines;
    /**
     * This is the index of the next line to speak.
     */
    protected int pageIndex;
    /**
     * This is a snapshot of the list size, updated only by setPageLines and appendPageLines.
     */
    private int pageCount;
    /**
     * Holds the cursor saved when drawNextSelectLine runs past the end. getPageIndexValue reads it
     * and setLinePosition sets it.
     */
    private int isReversed = 0;
    /**
     * This backs isReversed and setReversed. While it is true, highlight events carry pageIndex -
     * 1.
     */
    private boolean hasPreviousPage = false;
    private SpeechCallback view;
    private ProgressListener controller;
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return VoicePageNavigator.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    public VoicePageNavigator(SpeechCallback view, ProgressListener controller) {
        this.view = view;
        this.controller = controller;
    }

    public void loadNextPage() {
        VoiceEvent event = new VoiceEvent();
        event.setCode(VoiceConstants.ACTION_LOAD_NEXT_PAGE);
        EventBusWrapper.post(event);
    }

    public void jumpPreChapter() {
        VoiceEvent event = new VoiceEvent();
        event.setCode("jumpPreChapter");
        EventBusWrapper.post(event);
    }

    public void jumpNextChapter() {
        VoiceEvent event = new VoiceEvent();
        event.setCode("jumpNextChapter");
        EventBusWrapper.post(event);
    }

    /**
     * setPageLines stores the caller's list itself, so clear() also empties that list before the
     * reference is dropped.
     */
    public void clearPages() {
        if (pageLines != null) {
            pageLines.clear();
            pageLines = null;
        }
        pageIndex = 0;
        pageCount = 0;
    }

    protected void requestPageContent() {
        VoiceEvent event = new VoiceEvent();
        event.setCode(VoiceConstants.ACTION_GET_PAGE_CONTENT);
        EventBusWrapper.post(event);
    }

    /**
     * The cursor moves back only while it is at most pageCount, and it never goes below 0. For
     * example, index 5 with a count of 12 becomes 4, and index 0 stays 0.
     */
    protected void decrementPageIndex() {
        if (pageIndex <= pageCount) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        }
    }

    protected boolean drawNextSelectLine() {
        Logger.info(logger, "drawSlectLines-------->>>>>>>>>>>>>");
        if (pageLines == null || pageLines.isEmpty()) {
            return false;
        }
        if (pageIndex >= pageCount) {
            isReversed = pageIndex;
            pageIndex = 0;
            controller.onProgress(20604);
            return false;
        }
        view.onResult(pageLines.get(pageIndex));
        VoiceEvent event = new VoiceEvent();
        if (hasPreviousPage) {
            event.setIndex(pageIndex - 1);
        } else {
            event.setIndex(pageIndex);
        }
        event.setCode(VoiceConstants.ACTION_DRAW_SELECT_LINES);
        EventBusWrapper.post(event);
        pageIndex++;
        return true;
    }

    /**
     * A null list leaves pageCount at its old value.
     */
    public void setPageLines(List<String> lines) {
        this.pageLines = lines;
        if (pageLines != null) {
            pageCount = pageLines.size();
        }
    }

    /**
     * This does nothing when no list is held, and lines must be non-null for addAll.
     */
    public void appendPageLines(List<String> lines) {
        if (pageLines != null) {
            pageLines.addAll(lines);
            pageCount = pageLines.size();
        }
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isReversed() {
        return hasPreviousPage;
    }

    public void setReversed(boolean reversed) {
        hasPreviousPage = reversed;
    }

    public int getPageIndexValue() {
        return isReversed;
    }

    public void setLinePosition(int position) {
        this.isReversed = position;
    }
}
