/*
 * A one-method callback interface whose onReady takes no arguments and returns nothing.
 */
package com.nornenex.bookread.voice;

public interface ReadyCallback {
    void onReady();
}
