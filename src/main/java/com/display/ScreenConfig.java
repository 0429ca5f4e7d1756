package com.display;

/**
 * The screen width, in pixels, that the card pages lay out against; set by a page before it binds
 * its cards.
 */
public class ScreenConfig {

    private static int screenWidth;

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }
}
