/*
 * Auto-reading display styles; fromIndex maps an ordinal back and throws when out of range.
 */
package com.nornenex.bookread.view;

public enum AutoMode {
    AUTO_MODE_COVER,//覆盖效果
    AUTO_MODE_3D,
    AUTO_MODE_SCROLL;

    public static AutoMode fromIndex(int index) {
        AutoMode[] values = AutoMode.values();
        return values[index];
    }
}
