/*
 * Draws a colour picker with a horizontal hue strip and a vertical shade bar, and reports colours
 * picked by touch for either the page background or the text, as chosen by
 * setAdjustBackgroundColor. A touch in the strip maps x to a hue, moves the marker for the current
 * mode and makes that hue the middle stop of the bar's white-to-hue-to-black gradient. A touch in
 * the bar maps y to a blend of those three stops. Both results go to the OnAdjustColorListener,
 * but only the strip's hue is stored in the view. Layout differs between portrait and other
 * orientations as ReadSettings reports them; marker positions come from shared preferences and go
 * back there through saveState, and recycleBitmaps frees the marker images, which onDraw decodes
 * again when needed.
 */
package com.nornenex.bookread.view.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.view.autolayout.AutoLayout;

public class ColorPickerView extends View {

    /**
     * The constant LOG.
     */
    private final static Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return ColorPickerView.class.getSimpleName();
        }
    };
    private RectF typefaceMarkerRect;
    private RectF backgroundMarkerRect;
    /**
     * Three gradient stops for the shade bar in background mode: white, the chosen hue, black.
     * Index 1 starts from the saved "backgroundColor" preference and is replaced on each touch in
     * the hue strip.
     */
    private int[] backgroundColors;
    /**
     * Same three-stop layout as backgroundColors, used while the text colour is being adjusted.
     */
    private int[] typefaceColors;
    private Shader sliderShader;
    private Paint markerStrokePaint;
    /**
     * Left, top, right and bottom edges of the shade bar, set in initColors from width and height.
     */
    private float sliderX;
    private float sliderY;
    private float sliderRight;
    private float sliderBottom;
    private Paint sliderIndicatorPaint;
    private RectF sliderIndicatorRect;
    private Paint huePaint;
    private Paint backgroundPaint;
    private RectF backgroundRect;
    private AutoLayout sizeUtil;
    /**
     * initSlider replaces this before any marker rectangle is built, so the starting value is
     * never used for drawing.
     */
    private float markerRadius = 54;

    private SharedPreferences prefs;
    /**
     * Height is derived from the constructor's w argument; width is the view width passed in.
     * Every layout fraction below is computed from these two.
     */
    private int height;
    private int width;

    /**
     * True while the background colour is edited and false for the text colour; it picks the
     * marker, the bar's stops and the listener callback.
     */
    private boolean adjustBackground = true;

    /**
     * Centres of the two markers, restored in initRects and written out by saveState.
     */
    private PointF backgroundPoint = new PointF();
    private PointF typefacePoint = new PointF();

    private OnAdjustColorListener listener = null;

    private Bitmap backgroundButtonBitmap = null;
    private Bitmap typefaceButtonBitmap = null;


    /**
     * height is a fraction of w, not of width: with w 1000 it becomes 400 outside portrait and 250
     * in portrait. initSlider must run before initColors only as far as it sets markerRadius for
     * initRects; both rely on width and height already being set.
     */
    public ColorPickerView(Context context, int w, int width) {
        super(context);
        sizeUtil = new AutoLayout().attach(context);
        prefs = ReaderSettings.getInstance()
                .getPreferences();
        if (!ReadSettings.getInstance().isScreenOrientationPortrait()) {
            height = (int) (w * 0.40f);
        } else {
            height = (int) (w * 0.25f);
        }
        this.width = width;
        Logger.print(LOG, "ColorPickerView constructor  mWidth,mHeight: " + this.width
                + ", " + this.height);
        setMinimumHeight(height);
        setMinimumWidth(this.width);
        initSlider();
        initColors();
    }

    /**
     * Sets on adjust color listener.
     *
     * @param v the v
     */
    public void setOnAdjustColorListener(OnAdjustColorListener v) {
        // A null listener is allowed; touches then update only the view itself.
        listener = v;
    }

    /**
     * Builds the hue strip rectangle and its paint, then the marker rectangles and bitmaps. The
     * strip's gradient spans the same x range that onTouchEvent maps to a factor, so the colour
     * under the finger matches the colour reported.
     */
    private void initSlider() {
        Shader backgroundShader = null;
        if (!ReadSettings.getInstance().isScreenOrientationPortrait()) {
            markerRadius = sizeUtil.dp(10);
            backgroundRect = new RectF(width * 0.16f, width * 0.01f,
                    width * 0.78f, height);
            Shader hueShader = new LinearGradient(width * 0.16f, height,
                    width * 0.78f, height, createHueColors(), null,
                    Shader.TileMode.CLAMP);
            backgroundShader = hueShader;
        } else {
            markerRadius = sizeUtil.dp(15);
            backgroundRect = new RectF(width * 0.02f, width * 0.02f,
                    width * 0.87f, height - 10);
            Shader hueShader = new LinearGradient(0, height, width * 0.85f,
                    height, createHueColors(), null, Shader.TileMode.CLAMP);
            backgroundShader = hueShader;
        }
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setShader(backgroundShader);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setStrokeWidth(5);
        initRects();
        loadBitmaps();
    }

    /**
     * Decodes each marker image only while its field is null, so after recycleBitmaps the next
     * onDraw loads it again.
     */
    private void loadBitmaps() {
        if (backgroundButtonBitmap == null) {
            backgroundButtonBitmap = BitmapFactory.decodeResource(
                    getResources(), R.drawable.read_menu_colorpicker_btn_bg);
        }
        if (typefaceButtonBitmap == null) {
            typefaceButtonBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.read_menu_colorpicker_btn_font);
        }
    }

    /**
     * Returns early once both rectangles exist, so later calls from onDraw do no work. A missing
     * marker is placed at its saved centre, or at start on both axes: width 1000 in portrait gives
     * start 60 and, with radius r, the square from 60-r to 60+r.
     */
    private void initRects() {
        if (backgroundMarkerRect != null && typefaceMarkerRect != null) {
            return;
        }
        float start;
        if (!ReadSettings.getInstance().isScreenOrientationPortrait()) {
            start = width * 0.2f;
        } else {
            start = width * 0.06f;
        }
        if (backgroundMarkerRect == null) {
            backgroundMarkerRect = new RectF();
            backgroundPoint.x = prefs.getFloat("backgroundX", start);
            backgroundPoint.y = prefs.getFloat("backgroundY", start);
            backgroundMarkerRect.set(backgroundPoint.x - markerRadius,
                    backgroundPoint.y - markerRadius, backgroundPoint.x
                            + markerRadius, backgroundPoint.y + markerRadius);
        }
        if (typefaceMarkerRect == null) {
            typefaceMarkerRect = new RectF();
            typefacePoint.x = prefs.getFloat("typefaceX", start);
            typefacePoint.y = prefs.getFloat("typefaceY", start);
            typefaceMarkerRect.set(typefacePoint.x - markerRadius,
                    typefacePoint.y - markerRadius, typefacePoint.x
                            + markerRadius,
                    typefacePoint.y + markerRadius);
        }
    }

    /**
     * Fills the bar's colour stops, the paints and the bar geometry; the indicator starts near
     * mid-height, close to where the bar shows its middle stop.
     */
    private void initColors() {
        backgroundColors = new int[]{
                Color.WHITE,
                prefs.getInt("backgroundColor", Color.TRANSPARENT),
                Color.BLACK};
        typefaceColors = new int[]{
                Color.WHITE,
                prefs.getInt("typefaceColor", Color.TRANSPARENT), Color.BLACK};

        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setStrokeWidth(5);

        markerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerStrokePaint.setColor(Color.parseColor("#72A1D1"));
        markerStrokePaint.setStrokeWidth(3);

        if (!ReadSettings.getInstance().isScreenOrientationPortrait()) {
            sliderX = width * 0.80f;
            sliderY = width * 0.01f;
            sliderRight = sliderX + width * 0.05f;
            sliderBottom = height - 10;
        } else {
            sliderX = width * 0.91f;
            sliderY = width * 0.02f;
            sliderRight = sliderX + width * 0.067f;
            sliderBottom = height - 10;
        }

        sliderIndicatorPaint = new Paint();
        sliderIndicatorPaint.setColor(Color.WHITE);
        sliderIndicatorPaint.setStrokeWidth(5);
        sliderIndicatorPaint.setStyle(Paint.Style.STROKE);
        sliderIndicatorRect = new RectF();
        // Top at height/2 with the bottom two pixels above it; onTouchEvent later uses the same
        // form at the touched y.
        sliderIndicatorRect.set(sliderX - 5, height / 2, sliderRight + 5,
                height / 2 - 2);
    }

    /**
     * Rebuilds rectangles and bitmaps first because recycleBitmaps may have cleared the images.
     * Any Throwable from drawing is swallowed, so the rest of that frame is skipped instead of the
     * error propagating.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            initRects();
            loadBitmaps();
            drawBackgroundControl(canvas);
            drawSlider(canvas);
        } catch (Throwable ignore) {}

        super.onDraw(canvas);
    }

    /**
     * Draws the hue strip and only the marker of the mode being edited; the other marker keeps its
     * position but is not drawn.
     */
    private void drawBackgroundControl(Canvas canvas) {

        canvas.drawRect(backgroundRect, backgroundPaint);
        if (adjustBackground) {
            canvas.drawBitmap(backgroundButtonBitmap, null,
                    backgroundMarkerRect, null);
        } else {
            canvas.drawBitmap(typefaceButtonBitmap, null, typefaceMarkerRect,
                    null);
        }
    }

    /**
     * The shader is rebuilt on each draw because the mode and the middle stop can change between
     * frames. The gradient runs from sliderY to sliderBottom, so the bar's ends show the first and
     * last stops, white and black.
     */
    private void drawSlider(Canvas canvas) {

        if (adjustBackground) {
            sliderShader = new LinearGradient(0, sliderY, 0, sliderBottom,
                    backgroundColors, null, Shader.TileMode.MIRROR);
        } else {
            sliderShader = new LinearGradient(0, sliderY, 0, sliderBottom,
                    typefaceColors, null, Shader.TileMode.MIRROR);
        }
        huePaint.setShader(sliderShader);

        canvas.drawRect(sliderX, sliderY, sliderRight, sliderBottom, huePaint);

        // the slider box
        float offsetLength = markerStrokePaint.getStrokeWidth() / 3;
        // With stroke width 3, offsetLength is 1: each edge line sits 1 px outside the bar and
        // runs 3 px past its corners, so the four lines close the frame.
        canvas.drawLine(sliderX - offsetLength, sliderY - offsetLength * 3,
                sliderX - offsetLength, sliderBottom + offsetLength * 3,
                markerStrokePaint);
        canvas.drawLine(sliderX - offsetLength * 3, sliderY - offsetLength,
                sliderRight + offsetLength * 3, sliderY - offsetLength,
                markerStrokePaint);
        canvas.drawLine(sliderRight + offsetLength, sliderY - offsetLength * 3,
                sliderRight + offsetLength, sliderBottom + offsetLength * 3,
                markerStrokePaint);
        canvas.drawLine(sliderX - offsetLength * 3, sliderBottom + offsetLength,
                sliderRight + offsetLength * 3, sliderBottom + offsetLength,
                markerStrokePaint);

        canvas.drawRect(sliderIndicatorRect, sliderIndicatorPaint);
    }

    /**
     * Handles only down and move; every other action, including up, still returns true, so the
     * view keeps receiving the gesture. The hue strip is tested before the bar, and a touch in
     * neither area only causes a redraw.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float factor;
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE) {

            if (isInBackgroundArea(x, y)) {
                // The bar's middle stop is about to become the new hue, so the indicator goes back
                // near mid-height, where that stop shows.
                sliderIndicatorRect.set(sliderX - 5, height / 2, sliderRight
                        + 5, height / 2 - 2);
                if (!ReadSettings.getInstance().isScreenOrientationPortrait()) {
                    // x over the hue gradient's span, 0.16 to 0.78 of the width, e.g. width 1000,
                    // x 470 gives 0.5. Full screen uses the gradient's span of 0 to 0.85 of the
                    // width instead.
                    factor = 1.0f / (width * 0.78f - width * 0.16f)
                            * (x - width * 0.16f);
                } else {
                    factor = 1.0f / (width * 0.85f) * x;
                }
                if (adjustBackground) {
                    backgroundPoint.x = x;
                    backgroundPoint.y = y;
                    backgroundMarkerRect.set(x - markerRadius,
                            y - markerRadius, x + markerRadius,
                            y + markerRadius);
                    // For example, factor 0.5 gives p 180 in the 361-entry hue table, which is hue
                    // 180. That colour becomes the bar's middle stop and is reported at once.
                    backgroundColors[1] = interpolateColor(createHueColors(),
                            factor);
                    if (listener != null) {
                        listener.onBackgroundColorChanged(backgroundColors[1]);
                    }
                } else {
                    typefacePoint.x = x;
                    typefacePoint.y = y;
                    typefaceMarkerRect.set(x - markerRadius,
                            y - markerRadius, x + markerRadius,
                            y + markerRadius);
                    typefaceColors[1] = interpolateColor(createHueColors(),
                            factor);
                    if (listener != null) {
                        listener.onTypefaceColorChanged(typefaceColors[1]);
                    }
                }
            } else if (isInSliderArea(x, y)) {

                // Only the indicator and the reported colour change; the bar's stops stay as they
                // are.
                sliderIndicatorRect.set(sliderX - 5, y, sliderRight + 5,
                        y - 2);

                // In portrait with width 1000 and height 250, sliderY is 20 and sliderBottom 240.
                // So y 130 gives 0.5, the middle stop itself, and y 75 gives 0.25, halfway between
                // white and that stop.
                factor = 1.0f / (sliderBottom - sliderY)
                        * (y - sliderY);
                if (adjustBackground) {
                    if (listener != null) {
                        listener.onBackgroundColorChanged(interpolateColorAt(
                                backgroundColors, factor));
                    }
                } else {
                    if (listener != null) {
                        listener.onTypefaceColorChanged(interpolateColorAt(
                                typefaceColors, factor));
                    }
                }
            }
            invalidate();
        }
        return true;
    }

    /**
     * Matches backgroundRect for each orientation, so a touch outside the drawn strip falls
     * through to the bar test.
     */
    private boolean isInBackgroundArea(float x, float y) {
        if (!ReadSettings.getInstance().isScreenOrientationPortrait()) {
            return x >= width * 0.16f
                    && y >= width * 0.01f && x <= width * 0.78f && y <= height;
        } else {
            return x >= width * 0.02f
                    && y >= width * 0.02f && x <= width * 0.87f
                    && y <= height - 10;
        }
    }

    /**
     * Accepts any x from sliderX rightward, and any y up to 2 px beyond the bar's top or bottom.
     */
    private boolean isInSliderArea(float x, float y) {
        return x >= sliderX && y <= sliderBottom + 2 && y >= sliderY - 2;
    }

    /**
     * Ignores the parent's specs and passes the raw sizes. With no mode bits these read as
     * UNSPECIFIED, so default measuring settles on the minimum width and height set in the
     * constructor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(width, height);
    }

    /**
     * Returns 361 fully saturated, full-value colours with hue falling from 360 at index 0 to 0 at
     * index 360, so both ends are red. A new array is built on every call, including each touch
     * move in the strip.
     */
    private int[] createHueColors() {
        int[] hueColors = new int[361];
        int count = 0;
        for (int i = hueColors.length - 1; i >= 0; i--, count++) {
            hueColors[count] = Color
                    .HSVToColor(new float[]{i, 1f, 1f});
        }
        return hueColors;
    }

    /**
     * Maps unit 0..1 onto the gap between two neighbouring colours and blends each ARGB channel;
     * units at or beyond the range give the end colours. With 361 colours, unit 0.25 gives p 90,
     * so index 90 is returned unblended.
     */
    private int interpolateColor(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1), p);
        int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
        int g = interpolateChannel(Color.green(c0), Color.green(c1), p);
        int b = interpolateChannel(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Same blend as interpolateColor, applied to the bar's three stops. Unit 0.25 gives p 0.5, so
     * white and pure red yield red 255 with green and blue at 128.
     */
    private int interpolateColorAt(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1), p);
        int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
        int g = interpolateChannel(Color.green(c0), Color.green(c1), p);
        int b = interpolateChannel(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Rounds the scaled difference: going from 255 to 0 at 0.5 gives 255 + round(-127.5) = 128.
     * For units from 0 up to 1 the result stays between the two inputs.
     */
    private int interpolateChannel(int a, int b, float unit) {
        return a + Math.round(unit * (b - a));
    }

    /**
     * Sets adjust background color.
     *
     * @param adjust the adjust
     */
    public void setAdjustBackgroundColor(boolean adjust) {
        // Only switches the mode and redraws; no colour is reported until the next touch.
        adjustBackground = adjust;
        invalidate();
    }

    /**
     * Save state.
     */
    public void saveState() {
        // Stores marker centres only; the colour preferences read in initColors are not written
        // here. commit writes synchronously before returning.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("typefaceX", typefacePoint.x);
        editor.putFloat("typefaceY", typefacePoint.y);
        editor.putFloat("backgroundX", backgroundPoint.x);
        editor.putFloat("backgroundY", backgroundPoint.y);
        editor.commit();
    }

    /**
     * Recycle bitmaps.
     */
    public void recycleBitmaps() {
        // Frees both marker images and nulls the fields, so the next onDraw decodes them again
        // through loadBitmaps.
        if (backgroundButtonBitmap != null) {
            backgroundButtonBitmap.recycle();
            backgroundButtonBitmap = null;
        }
        if (typefaceButtonBitmap != null) {
            typefaceButtonBitmap.recycle();
            typefaceButtonBitmap = null;
        }
    }

    /**
     * The interface On adjust color listener.
     */
    public interface OnAdjustColorListener {

        /**
         * On background color changed.
         *
         * @param color the color
         */
        public void onBackgroundColorChanged(int color);

        /**
         * On typeface color changed.
         *
         * @param color the color
         */
        public void onTypefaceColorChanged(int color);
    }
}
