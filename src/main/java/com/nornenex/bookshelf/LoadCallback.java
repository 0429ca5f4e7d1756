package com.nornenex.bookshelf;

/**
 * What the local shelf asks of its loader: reload the imported books, or add one received over
 * Wi-Fi.
 */
public interface LoadCallback {

    void loadBooks(boolean importMode);

    void loadWifiBook(String path);
}
