/*
 * Callback contract through which the reading view reports page turns, cancelled turns, loading
 * results, chapter and model changes, handler messages and readiness to whatever implements it.
 */
package com.nornenex.bookread.page;

import android.os.Message;

import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.ChapterLoadMode;
import com.nornenex.bookread.view.ReadViewEventListener;

/**
 * 监听接口，视图类事件回调
 */
public interface BookReadListener {
	void onStateChanged(boolean nextPage);

	void onViewEvent(ReadViewEventListener.TurnCancelType type);

	void onComplete();

	void onRefresh();

	void onError();

	void onFinish();

	void onItemChanged(ChapterLoadMode mode, boolean all);

	void onDataChanged(BookReadModel model);

	void onMessage(Message message);

	void onReady();
}
