package com.nornenex.bookshelf;

/**
 * What the favourites shelf asks of its presenter: load, sync after the first load, and sort.
 */
public interface BookshelfCallback {

    void refreshFavorites(boolean forceFreshData);

    void onResume();

    void changeSortOrder(int sortType);

    void toggleFolderPriority();

}
