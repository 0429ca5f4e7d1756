/*
 * Converts design-space measurements into screen pixels with two factors read once at
 * construction: screen width over design width and screen height over design height. adapt copies
 * a ViewElement's size, margins, weight and layout type into instance fields and scales them, and
 * applyLayout then writes them into the view's RelativeLayout, LinearLayout or FrameLayout params.
 * Because those fields carry data between the two steps, calls to adapt must not overlap. The
 * scale helpers multiply or divide by the same factors.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

public class ScreenAdapter {

    /**
     * Baseline dpi; densityScale is this value divided by the device dpi.
     */
    public static final float DEFAULT_DENSITY = 160;
    private float densityDpi, densityScale;
    private int layoutType;
    private final int relativeLayout = ViewElement.RELATIVELAYOUT;
    private final int linearLayout = ViewElement.LINEARLAYOUT;
    private final int defaultWidth = LayoutParams.WRAP_CONTENT,
            defaultHeight = LayoutParams.MATCH_PARENT;
    private float rawWidth, rawHeight, rawLeft, rawTop, rawRight, rawBottom, rawWeight;
    private float scaledWidth, scaledHeight, scaledLeft, scaledTop, scaledRight, scaledBottom,
            weight;
    private View view;
    private Context context;
    public float designWidth, designHeight, screenWidth, screenHeight;
    private float scaleX, scaleY;

    /**
     * The context must be an Activity because readScreenMetrics casts it to reach the window
     * manager. For example, a 720 by 1200 screen with a 320 by 480 design gives scaleX 2.25 and
     * scaleY 2.5.
     */
    public ScreenAdapter(Context context, float designWidth, float designHeight) {
        this.context = context;
        readScreenMetrics();
        this.designHeight = designHeight;
        this.designWidth = designWidth;
        this.scaleX = screenWidth / this.designWidth;
        this.scaleY = screenHeight / this.designHeight;
    }

    private void readScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        densityDpi = dm.densityDpi;
        // A 320 dpi screen gives 0.5 and a 160 dpi screen gives 1.
        densityScale = DEFAULT_DENSITY / densityDpi;
    }

    /**
     * Queries the display again on each call instead of returning the stored screenWidth, so the
     * value reflects the metrics at the time of the call.
     */
    public float getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public float getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public void adapt(ViewElement viewElement) {
        view = viewElement.view();
        rawWidth = viewElement.width();
        rawHeight = viewElement.height();
        rawLeft = viewElement.left();
        rawTop = viewElement.top();
        rawRight = viewElement.right();
        rawBottom = viewElement.bottom();
        rawWeight = viewElement.weight();
        layoutType = viewElement.yourLayoutType();
        calculateScaledSizes();
        // Horizontal margins use scaleX and vertical ones use scaleY. With the factors above, a
        // left margin of 10 becomes 22.5 and a top margin of 10 becomes 25, and applyLayout
        // truncates these to 22 and 25.
        scaledLeft = rawLeft * scaleX;
        scaledTop = rawTop * scaleY;
        scaledRight = rawRight * scaleX;
        scaledBottom = rawBottom * scaleY;
        weight = rawWeight;
        applyLayout();
    }

    /**
     * Runs the same steps as the single-element overload on each element in order, reusing the
     * same fields on every pass.
     */
    public void adapt(List<ViewElement> viewElements) {
        for (int i = 0; i < viewElements.size(); i++) {
            view = viewElements.get(i).view();
            rawWidth = viewElements.get(i).width();
            rawHeight = viewElements.get(i).height();
            rawLeft = viewElements.get(i).left();
            rawTop = viewElements.get(i).top();
            rawRight = viewElements.get(i).right();
            rawBottom = viewElements.get(i).bottom();
            rawWeight = viewElements.get(i).weight();
            calculateScaledSizes();
            scaledLeft = rawLeft * scaleX;
            scaledTop = rawTop * scaleY;
            scaledRight = rawRight * scaleX;
            scaledBottom = rawBottom * scaleY;
            weight = rawWeight;
            layoutType = viewElements.get(i).yourLayoutType();
            applyLayout();
        }
    }

    private void calculateScaledSizes() {
        // WRAP_CONTENT and MATCH_PARENT are negative flag values, so they pass through unscaled;
        // any other width is scaled, for example 100 becomes 225 with scaleX 2.25.
        if (rawWidth == LayoutParams.WRAP_CONTENT || rawWidth == LayoutParams.MATCH_PARENT) {
            scaledWidth = rawWidth;
        } else {
            scaledWidth = rawWidth * scaleX;
        }
        if (rawHeight == LayoutParams.WRAP_CONTENT || rawHeight == LayoutParams.MATCH_PARENT) {
            scaledHeight = rawHeight;
        } else {
            scaledHeight = rawHeight * scaleY;
        }
    }

    private void applyLayout() {
        if (layoutType == relativeLayout) {
            RelativeLayout.LayoutParams layoutParams;
            // An existing params object is reused so its other settings survive, but it must
            // already be the subclass for this layout type or the cast throws ClassCastException.
            if (view.getLayoutParams() == null)
                layoutParams = new RelativeLayout.LayoutParams((int) scaledWidth,
                        (int) scaledHeight);
            else
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = (int) scaledWidth;
            layoutParams.height = (int) scaledHeight;
            layoutParams.setMargins((int) scaledLeft, (int) scaledTop, (int) scaledRight, (int) scaledBottom);
            view.setLayoutParams(layoutParams);
        } else if (layoutType == linearLayout) {
            LinearLayout.LayoutParams layoutParams;
            if (view.getLayoutParams() == null)
                layoutParams = new LinearLayout.LayoutParams((int) scaledWidth, (int) scaledHeight);
            else
                layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = (int) scaledWidth;
            layoutParams.height = (int) scaledHeight;
            // -1 means no weight was given
            if (weight != -1.0F)
                layoutParams.weight = weight;
            layoutParams.setMargins((int) scaledLeft, (int) scaledTop, (int) scaledRight, (int) scaledBottom);
            view.setLayoutParams(layoutParams);
        } else if (layoutType == -3) {
            FrameLayout.LayoutParams layoutParams;
            if (view.getLayoutParams() == null) {
                layoutParams = new FrameLayout.LayoutParams((int) scaledWidth, (int) scaledHeight);
            } else {
                layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            }
            layoutParams.width = (int) scaledWidth;
            layoutParams.height = (int) scaledHeight;
            layoutParams.setMargins((int) scaledLeft, (int) scaledTop, (int) scaledRight, (int) scaledBottom);
            view.setLayoutParams(layoutParams);
        }
    }

    public int toPx(int pt) {
        // Multiplies by both the width factor and densityScale. With scaleX 2.25 on a 320 dpi
        // screen, toPx(10) is 10 × 2.25 × 0.5 = 11.25, which is truncated to 11.
        return (int) (pt * scaleX * densityScale);
    }

    public int scaleX(int value) {
        return (int) (value * scaleX);
    }

    public int scaleXOf(int value) {
        return (int) (scaleX * value);
    }

    /**
     * The int results are truncated toward zero, so unscaleX(10) with scaleX 2.25 gives 4.
     */
    public int unscaleX(int value) {
        return (int) (value / scaleX);
    }

    public int unscaleY(int value) {
        return (int) (value / scaleY);
    }

    public float scaleXFloat(float value) {
        return (value * scaleX);
    }

    public float scaleYFloat(float value) {
        return (scaleY * value);
    }

    public float unscaleXFloat(float value) {
        return value / scaleX;
    }

    public float unscaleYFloat(float value) {
        return value / scaleY;
    }

}
