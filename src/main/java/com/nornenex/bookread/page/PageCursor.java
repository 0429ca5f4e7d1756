package com.nornenex.bookread.page;

import com.nornenex.bookread.paint.PageRenderer;

/**
 * Plain holder of a chapter position, a timestamp, a render listener and an int state. It does
 * no checks, so callers decide what each state value means.
 */
public class PageCursor {
	// 游标时间戳
	private long time;

	// 监听器
	private PageRenderer.RenderListener listener;

	// 章节位置
	private int index;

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
	public PageRenderer.RenderListener getListener() {
		return listener;
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setListener(PageRenderer.RenderListener listener) {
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

	/**
	 * 获取章节位置
	 * 
	 * @return 位置
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 设置章节位置
	 * 
	 * @param index
	 *            位置
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * 读入初始设置：位置、状态、时间戳和监听器
	 * 
	 * @param options
	 *            设置
	 */
	public void setConfig(PageConfig.Options options) {
		this.index = options.index;
		this.state = options.state;
		this.time = options.time;
		this.listener = options.listener;
	}
}
