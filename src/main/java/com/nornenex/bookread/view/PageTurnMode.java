/*
 * Page-turn effects; fromIndex returns the constant at that ordinal and throws outside 0 to 5.
 */
package com.nornenex.bookread.view;

public enum PageTurnMode {
    MODE_3D,//仿真翻页
    MODE_SMOOTH,//平滑滚动
    MODE_COVER,   //覆盖翻页
    MODE_SCROLL,    //滚动
    MODE_NO_EFFECT,    //不显示动画
    MODE_UPDOWN;

    public static PageTurnMode fromIndex(int index) {
        PageTurnMode[] values = PageTurnMode.values();
        return values[index];
    }
}
