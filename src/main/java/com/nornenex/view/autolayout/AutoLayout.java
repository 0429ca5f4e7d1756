/*
 * Wraps a ScreenAdapter that maps sizes given in a fixed design space to the current screen's
 * pixels, 320 by 480 unless init is given other values. Every method after init forwards to that
 * adapter, so init or attach must run first; until then the adapter is null and any other call
 * throws NullPointerException.
 */
package com.nornenex.view.autolayout;

import android.content.Context;

public class AutoLayout {

    private int designWidth = 320, designHeight = 480;
    private ScreenAdapter screenAdapter;

    public AutoLayout init(Context context) {
        screenAdapter = new ScreenAdapter(context, designWidth, designHeight);
        return this;
    }

    /**
     * Stores the design size and builds a fresh adapter, so calling init again replaces the
     * earlier adapter and its scale factors.
     */
    public AutoLayout init(Context context, int designWidth, int designHeight) {
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        screenAdapter = new ScreenAdapter(context, designWidth, designHeight);
        return this;
    }

    public int toPx(int pt) {
        return screenAdapter.toPx(pt);
    }

    /** The names ColorPickerView uses for init(Context) and toPx. */
    public AutoLayout attach(Context context) {
        return init(context);
    }

    /**
     * Gives the same result as toPx.
     */
    public int dp(int pt) {
        return toPx(pt);
    }

    public void adapt(ViewElement o) {
        screenAdapter.adapt(o);
    }

    public float getScreenWidth() {
        return screenAdapter.getScreenWidth();
    }

    public float getScreenHeight() {
        return screenAdapter.getScreenHeight();
    }

    public int scaleX(int value) {
        return screenAdapter.scaleX(value);
    }

    public int scaleXOf(int value) {
        return screenAdapter.scaleXOf(value);
    }

    public int unscaleX(int value) {
        return screenAdapter.unscaleX(value);
    }

    public int unscaleY(int value) {
        return screenAdapter.unscaleY(value);
    }

    public float scaleXFloat(float value) {
        return screenAdapter.scaleXFloat(value);
    }

    public float scaleYFloat(float value) {
        return screenAdapter.scaleYFloat(value);
    }

    public float unscaleXFloat(float value) {
        return screenAdapter.unscaleXFloat(value);
    }

    public float unscaleYFloat(float value) {
        return screenAdapter.unscaleYFloat(value);
    }

    /**
     * Scales y to pixels with the vertical factor, applies a 90:115 ratio, then maps the result
     * back to horizontal design units. With scaleX 2.25 and scaleY 2.5, y = 115 gives 287.5
     * pixels, then 225, then 100.
     */
    public float convertYToX(float y) {
        return unscaleXFloat(scaleYFloat(y) * 90f / 115f);
    }

    public float convertXToY(float x) {
        return unscaleYFloat(scaleXFloat(x) * 115f / 90f);
    }

    /**
     * Turns the pixel height of y into a width using the w/h ratio and returns it in horizontal
     * design units; scaleXRatio goes the other way.
     */
    public float scaleYRatio(float y, float w, float h) {
        return unscaleXFloat(w * scaleYFloat(y) / h);
    }

    public float scaleXRatio(float x, float w, float h) {
        return unscaleYFloat(h * scaleXFloat(x) / w);
    }

}
