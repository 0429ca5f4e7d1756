/*
 * Holds a start page, an end page and a title; the title starts empty rather than null.
 */
package com.nornenex.bookread.view.updown;

public class UpDownInfo {
    int startPage;
    int endPage;
    String title = "";
}
