package com.nornenex.thirdplatform.share;

/**
 * One cell of a share grid: an icon resource and a label. An icon of -1 marks a cell the grid
 * leaves blank.
 */
public class ShareItem {
    private int icon = -1;
    private String name;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
