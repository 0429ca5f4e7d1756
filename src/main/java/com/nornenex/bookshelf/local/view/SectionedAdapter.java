package com.nornenex.bookshelf.local.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base for sectioned lists that load more rows page by page; subclasses supply rows, the section
 * mapping and the loading itself.
 */
public abstract class SectionedAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener
{
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_SECTION_FOOTER = 2;
	public static final String TAG = "$1111111";

	int defaultPage = 1;
	int currentPage = defaultPage;
	boolean loadingMore = false;

	public int getItemPositionType(int position)
	{
		// A negative position or an empty adapter is typed TYPE_EMPTY.
		if (position < 0 || getCount() == 0)
			return TYPE_EMPTY;
		else
		{
			// check if it's last row (section footer)
			int nextSection = getSectionForPosition(position) + 1;
			int offset = getPositionForSection(nextSection);
			// A row is a section footer when the next section starts right after it, e.g. section
			// 1 starting at 5 makes row 4 a footer; -1 means there is no next section.
			if (offset != -1 && offset == position + 1)
			{
				return TYPE_SECTION_FOOTER;
			}

			return TYPE_ITEM;
		}
	}

	/**
	 * 设置默认的第一页的页号，比如，有的从0开始，有的从1开始
	 * 
	 * @param defaultPage
	 */
	public void setDefaultPage(int defaultPage)
	{
		// currentPage is not changed here; it takes the new value on the next resetPage.
		this.defaultPage = defaultPage;
	}

	public void resetPage()
	{
		currentPage = defaultPage;
	}

	public void nextPage()
	{
		currentPage++;
	}

	/**
	 * 
	 * 加载下一页
	 * 
	 * @param page
	 *            requested page which is next page of the current page
	 */
	protected abstract void loadMore(int page);

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (view instanceof AmazingListView)
		{
			((AmazingListView) view).loadMore(firstVisibleItem);
		}
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View view = getItemView(position, convertView, parent);

		// Binding the last row while loading is on asks for the page after currentPage, which
		// itself moves only through nextPage or resetPage.
		if (position == getCount() - 1 && loadingMore)
		{
			loadMore(currentPage + 1);
		}

		// True when this row is the first row of its section.
		boolean begin = position == getPositionForSection(getSectionForPosition(position));
		bindSectionHeader(view, position, begin);

		return view;
	}

	public void stopLoading()
	{
		loadingMore = false;
		if (listener != null)
		{
			listener.onLoadingStopped();
		}
	}

	public void startLoading()
	{
		// The flag is set before the listener is told, so the listener sees the new state.
		loadingMore = true;
		if (listener != null)
		{
			listener.onLoadingStarted();
		}
	}

	/**
	 * 指定view中节标题   哪些  项的
	 * @param view
	 * @param position
	 * @param firstSectionItem true 是项目的第一项
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean firstSectionItem);

	/**
	 * 返回项目布局
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	/**
	 * 项目选择部分位置
	 * @param section the section index
	 * @return
	 */
	public abstract int getPositionForSection(int section);

	/**
	 * 指定位置 返回 该位置 在的部分的索引
	 * @param position
	 * @return
	 */
	public abstract int getSectionForPosition(int position);

	public abstract Object[] getSections();

	/**
	 * 要求adapter 将项目 区域 放在view
	 * 
	 * @param v
	 *            must not be null
	 * @param section
	 *            section index
	 * @param type
	 *            general view type
	 */
	public abstract void bindView(View v, int section, int type);

	public interface LoadingListener
	{
		void onLoadingStopped();

		void onLoadingStarted();
	}

	LoadingListener listener;


	void setListener(LoadingListener listener)
	{
		this.listener = listener;
	}

}
