package com.nornenex.util;

/**
 * 文件名等显示文字的格式化。
 */
public class FormatUtil {

    /**
     * Longest file name shown whole in a list row.
     */
    private static final int MAX_NAME_LENGTH = 24;

    /**
     * A long file name keeps its start and its end, extension included, with "..." between, e.g.
     * "abcdefghijklmnopqrstuvwxyz.txt" gives "abcdefghijk...uvwxyz.txt".
     */
    public static String ellipsizeName(String name) {
        if (name == null || name.length() <= MAX_NAME_LENGTH) {
            return name;
        }
        int tail = (MAX_NAME_LENGTH - 3) / 2;
        int head = MAX_NAME_LENGTH - 3 - tail;
        return name.substring(0, head) + "..." + name.substring(name.length() - tail);
    }
}
