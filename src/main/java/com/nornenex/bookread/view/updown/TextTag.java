/*
 * Holds a name, an index and a value fixed by the constructor; only getters are exposed, so
 * callers cannot change them afterwards.
 */
package com.nornenex.bookread.view.updown;

public class TextTag {

    private int flags ;
    private int index ;
    private String name = "";
    private String value = "";

    public TextTag(String name, int index, String value) {
        this.name = name ;
        this.index = index;
        this.value = value;
    }

    public String getName(){
        return name ;
    }

    public int getIndex(){
        return index ;
    }

    public String getValue(){
        return value;
    }
}
