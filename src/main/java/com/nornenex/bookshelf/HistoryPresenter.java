package com.nornenex.bookshelf;

/**
 * 历史书界面数据加载器（一般是普通情况）的定义。
 */
public interface HistoryPresenter {
    /**
     * 首次调用时从数据库读取历史书数据，并通知回调者
     */
    void refresh();

    /**
     * 从网络拉取一批推荐书籍
     */
    void loadRecommend();

    /**
     * 从数据库读取历史书数据
     */
    void loadHistoryData();
}
