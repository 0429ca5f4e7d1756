package com.nornenex.bookread.page;

import com.nornenex.bookread.page.model.PageData;

/**
 * Plain holder of a timestamp, a page-data listener and an int state. It does no checks, so
 * callers decide what each state value means.
 */
public class PageCursor {
	// 游标时间戳
	private long time;

	// 监听器
	private PageData.Listener listener;

	// 游标状态
	private int state;

	/**
	 * 获取游标时间戳
	 * 
	 * @return 时间戳
	 */
	public long getTime() {
		return time;
	}

	/**
	 * 设置游标时间戳
	 * 
	 * @param time
	 *            时间戳
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * 获取监听器
	 * 
	 * @return 监听器
	 */
	public PageData.Listener getListener() {
		return listener;
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setListener(PageData.Listener listener) {
		this.listener = listener;
	}

	/**
	 * 获取游标状态
	 * 
	 * @return 状态值
	 */
	public int getState() {
		return state;
	}

	/**
	 * 设置游标状态
	 * 
	 * @param state
	 *            状态值
	 */
	public void setState(int state) {
		this.state = state;
	}
}
