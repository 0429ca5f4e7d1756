/*
 * Holds one laid-out line of text: its start and end indexes, the string, drawing scale, column
 * and baseline, per-character widths or offsets, and highlight, selection, underline and last-line
 * flags. All fields are public and callers set them directly; getWidths is the only method with
 * behaviour.
 */
package com.nornenex.bookread.page;

import java.util.Set;

public class LineLayout {

    public float[] offsets;

    public int column;
    public int startIndex;
    public int endIndex;

    public String text;
    public float scale;
    public boolean highlighted = false;
    public boolean selected = false;
    public boolean underlined;
    public float baseline;
    public boolean lastLine = false;


    public LineLayout(int startIndex, int endIndex, String text, float scale, boolean highlighted) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.text = text;
        this.scale = scale;
        this.highlighted = highlighted;
    }

    public LineLayout(int startIndex, int endIndex, String text, float[] widths) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.text = text;
        this.widths = widths;
    }

    public LineLayout(int startIndex, int endIndex, String text) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.text = text;
    }

    public float[] widths;
    public Set breakPoints;

    public LineLayout() {
    }

    /**
     * Builds widths on first use when no constructor supplied one: an empty array for null text,
     * else two zeroed slots per character, so a 10-character line gets 20.
     */
    public float[] getWidths() {
        if (widths == null) {
            if (text == null) {
                widths = new float[0];
            } else {
                widths = new float[text.length() * 2];
            }
        }
        return widths;
    }

}
