package com.nornenex.util;

import java.nio.charset.Charset;

/**
 * 文件名的首字母（拼音首字母），用于本地书按名称分组。
 */
public class LetterUtil {

    /**
     * Level-1 hanzi of GB2312 (0xB0A1 to 0xD7F9) are ordered by pinyin, so the code of a
     * character tells its initial: each entry is the first code of the letter at the same index
     * in INITIALS, and the last entry ends the range. No pinyin starts with I, U or V.
     */
    private static final int[] GB2312_BOUNDARIES = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA
    };
    private static final String INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * "A" to "Z" for a name starting with a Latin letter (either case) or a level-1 hanzi, else
     * "#" (digits, symbols, rarer hanzi, an empty name).
     */
    public static String getFirstLetter(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "#";
        }
        char c = fileName.charAt(0);
        if (c >= 'a' && c <= 'z') {
            return String.valueOf((char) (c - 'a' + 'A'));
        }
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        try {
            byte[] bytes = String.valueOf(c).getBytes(Charset.forName("GB2312"));
            if (bytes.length == 2) {
                int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
                for (int i = 0; i < INITIALS.length(); i++) {
                    if (code >= GB2312_BOUNDARIES[i] && code < GB2312_BOUNDARIES[i + 1]) {
                        return String.valueOf(INITIALS.charAt(i));
                    }
                }
            }
        } catch (Exception e) {
            // no GB2312 charset: the name goes to "#"
        }
        return "#";
    }
}
