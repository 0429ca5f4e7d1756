/*
 * A reusable anti-aliased Paint that switches its colour, text size and typeface between named
 * text roles. Each apply method passes a StyleType to applyStyle. applyStyle looks up a Style in a
 * cache keyed by the type name, creates it through createStyle on first use, and copies the
 * Style's current values onto the paint. Because the values are read on every apply, the paint
 * follows whatever ReadSettings returns at that moment. After release the cache is gone, and
 * applying a style no longer changes the paint.
 */
package com.nornenex.bookread.page;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

public class PageTextPaint extends Paint{
    /**
     * Supplies the values copied onto the paint; one implementation is created per StyleType and
     * then reused from the cache.
     */
    public interface Style{
        Typeface getTypeface();
        int getTextSize();
        int getColor();
        StyleType getStyleType();
    }
    public enum StyleType{
        PAINT_TITLE_TYPE,
        PAINT_BUTTON_TYPE,
        PAINT_TIP_TYPE,
        PAINT_TOP_TYPE,
        PAINT_BOTTOM_TYPE,
        PAINT_LOADING_TOP_TYPE,
        PAINT_LOADING_TIP_TYPE,
        PAINT_LOADING_TITLE_TYPE,
        PAINT_COUNTDOWN_TYPE,
        PAINT_CONTENT_TYPE,
        PAINT_END_HYPER_LINK_TYPE;
        private static final StyleType[] ALL_TYPES = {PAINT_TITLE_TYPE,PAINT_BUTTON_TYPE,PAINT_TIP_TYPE,PAINT_TOP_TYPE,PAINT_BOTTOM_TYPE,
                PAINT_LOADING_TOP_TYPE,PAINT_LOADING_TIP_TYPE,PAINT_LOADING_TITLE_TYPE,PAINT_COUNTDOWN_TYPE,PAINT_CONTENT_TYPE,PAINT_END_HYPER_LINK_TYPE};
    }
    /**
     * Keyed by StyleType.toString(), i.e. the constant name; releaseCache sets it to null.
     */
    private HashMap<String,Style> styleCache = new HashMap<>();
    private StyleType currentStyleType;
    public PageTextPaint(){
        // Left alignment makes the x passed to drawText the left edge of the text.
        super(Paint.ANTI_ALIAS_FLAG);
        setTextAlign(Align.LEFT);
    }

    private void applyStyle(StyleType toApplyStyleType){
        // A null cache after releaseCache makes every apply call return without touching the
        // paint.
        if(toApplyStyleType == null || styleCache == null) return;
        Style style = styleCache.get(toApplyStyleType.toString());
        if(style == null) {
            style = createStyle(toApplyStyleType);
            styleCache.put(toApplyStyleType.toString(),style);
        }
        // Values are read again on each call, so a cached Style still picks up whatever the
        // settings getters return now.
        setColor(style.getColor());
        setTextSize(style.getTextSize());
        setTypeface(style.getTypeface());
        if(currentStyleType != toApplyStyleType){
             currentStyleType = toApplyStyleType;
        }
    }

    private Style createStyle(StyleType type){
        // The three loading types share the LoadingStyle class but get separate instances, each
        // fixed to its own type.
        switch (type){
            case PAINT_TITLE_TYPE:
                return new TitleStyle();
            case PAINT_BUTTON_TYPE:
                return new ButtonStyle();
            case PAINT_TIP_TYPE:
                return new TipStyle();
            case PAINT_TOP_TYPE:
                return new TopStyle();
            case PAINT_BOTTOM_TYPE:
                return new BottomStyle();
            case PAINT_COUNTDOWN_TYPE:
                return new CountdownStyle();
            case PAINT_LOADING_TOP_TYPE:
            case PAINT_LOADING_TIP_TYPE:
            case PAINT_LOADING_TITLE_TYPE:
                return new LoadingStyle(type);
            case PAINT_CONTENT_TYPE:
                return new ContentStyle();
            case PAINT_END_HYPER_LINK_TYPE:
                return new EndHyperLinkStyle();
            default:
                return null;
        }
    }

    public void releaseCache(){
        // Clearing and dropping the map is one-way: no code here recreates it.
        if(styleCache != null){
            styleCache.clear();
            styleCache = null;
        }
    }



    public void applyTitle(){
        applyStyle(StyleType.PAINT_TITLE_TYPE);
    }

    public void applyTop(){
        applyStyle(StyleType.PAINT_TOP_TYPE);
    }

    public void applyBottom(){
        applyStyle(StyleType.PAINT_BOTTOM_TYPE);
    }

    public void applyButton(){
        applyStyle(StyleType.PAINT_BUTTON_TYPE);
    }

    public void applyTip(){
        applyStyle(StyleType.PAINT_TIP_TYPE);
    }

    public void applyLoadingTop(){
        applyStyle(StyleType.PAINT_LOADING_TOP_TYPE);
    }

    public void applyLoadingTip(){
        applyStyle(StyleType.PAINT_LOADING_TIP_TYPE);
    }

    public void applyLoadingTitle(){
        applyStyle(StyleType.PAINT_LOADING_TITLE_TYPE);
    }

    public void applyCountdown(){
        applyStyle(StyleType.PAINT_COUNTDOWN_TYPE);
    }
    public void applyContent(){
        applyStyle(StyleType.PAINT_CONTENT_TYPE);
    }

    public void applyEndHyperLink(){
        applyStyle(StyleType.PAINT_END_HYPER_LINK_TYPE);
    }

    // Names used by paint.PageRenderer and ReadView.
    public void useTextStyle(){ applyContent(); }              // page text
    public void useButtonStyle(){ applyEndHyperLink(); }       // chapter-end link
    public void useButtonTextStyle(){ applyButton(); }         // button text
    public void useLoadingStyle(){ applyLoadingTop(); }
    public void useTipStyle(){ applyLoadingTip(); }            // "loading" text
    public void useLabelStyle(){ applyTip(); }                 // label above the pay button
    public void useDefaultStyle(){ applyTop(); }
    public void useTitleStyle(){ applyTitle(); }               // page header title
    public void useContentStyle(){ applyLoadingTitle(); }      // chapter title on pay and loading pages
    public void useCountdownStyle(){ applyCountdown(); }
    /**
     * Same effect as useButtonTextStyle: both apply the button style.
     */
    public void resetStyle(){ applyButton(); }
    public void release(){ releaseCache(); }
}
