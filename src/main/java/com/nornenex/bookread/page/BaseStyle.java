/*
 * Shared base for paint styles: it takes the ReadSettings singleton at construction and defaults
 * the typeface to Typeface.DEFAULT.
 */
package com.nornenex.bookread.page;

import android.graphics.Typeface;

import com.nornenex.bookread.page.ReadSettings;

abstract class BaseStyle implements PageTextPaint.Style{
    protected ReadSettings settings;

    public BaseStyle(){
        settings = ReadSettings.getInstance();
    }

    @Override
    public Typeface getTypeface(){
        return Typeface.DEFAULT;
    }
}
