package com.nornenex.bookread.page;

import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.view.ReadViewEventListener.TurnCancelType;

import java.util.List;

/**
 * The page-mode model as BookReadPresenter drives it: the presenter loads chapter text from the
 * cache or the server and tells the model, through these calls, what to show.
 */
public interface BookReadController extends BookReadModel {

    void addListener(BookReadListener listener);

    /** Read params of the chapter being read. */
    ReadParams getReadingSession();

    void setLoading(boolean loading);

    /** Shows the chapter now in the read params, at the position the mode gives. */
    void loadChapter(ChapterLoadMode mode, boolean repaginate);

    /** The turn that was cancelled before the chapter of the turn arrived. */
    void setTurnCancelType(TurnCancelType type);

    /** Load state of the current chapter (1 loaded). */
    void setLoadState(int state);

    /** Shows the current chapter again with the text now in the read params. */
    void updateContent();

    void setChapters(List<Entity.Chapter> chapters);

    void seekToStart();

    void seekTo(int chapterId, float readIndex);

    void seekTo(float percent);

    /** The book is finished (no chapter follows the last one loaded). */
    boolean isReadComplete();

    boolean isSpeaking();

    void stopAutoTurn();

    void setHasNextChapter(boolean hasNext);

    /** Marks the end of the book as reached. */
    void setAutoTurning(boolean atEnd);

    void onPageChanged();
}
