/*
 * Draws a help overlay that splits the reading area into tap zones with grid lines and labels for
 * previous page, menu and next page, and hides itself when tapped. Callers set the orientation and
 * left mode, and onDraw picks one of four layouts from those two values. It uses getViewHeight so
 * that a landscape layout on a view taller than it is wide is drawn in a shorter band centred on
 * the screen. When enableFullScreen has been called, setVisibility adds the window's full-screen
 * flag on showing and clears it, once, on hiding.
 */
package com.nornenex.bookread.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

public class ReadHelpView extends View {

    /**
     * Defaults to portrait; any other value selects the landscape layout in both onDraw and
     * getViewHeight.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Fractions of width or height where grid lines fall. Portrait uses the thirdX/twoThirdsX
     * columns with the eighths rows; any other orientation uses the eighths columns with the
     * thirdY/twoThirdsY rows.
     */
    private float thirdX = 1f / 3, twoThirdsX = 2f / 3,
            threeEighthsY = 3f / 8, fiveEighthsY = 5f / 8,
            threeEighthsX = 3f / 8, fiveEighthsX = 5f / 8,
            thirdY = 1f / 3, twoThirdsY = 2f / 3;

    /**
     * Shared by every onDraw call, so its color, style, size and bold flag carry over between
     * draws; each branch sets what it needs instead of relying on the state left by the last call.
     */
    private Paint paint = new Paint();
    /**
     * Swaps the sides that previous and next page take. It is read only in onDraw, and setting it
     * does not invalidate, so a change shows on the next redraw.
     */
    private boolean leftMode;
    /**
     * Set by enableFullScreen and cleared when the view is hidden, so it lasts for one
     * show-and-hide cycle.
     */
    private boolean fullScreen;

    public ReadHelpView(Context context) {
        this(context, null);
    }

    public ReadHelpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final ReadHelpView readHelpView = this;

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(0);
        this.setBackgroundColor(0xE5110F08);
        // A tap anywhere dismisses the overlay; going GONE through the overridden setVisibility
        // also drops the full-screen flag if it was enabled.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                readHelpView.setVisibility(GONE);
            }
        });
    }

    public int getViewWidth() {
        return getWidth();
    }

    /**
     * Height of the area the grid is drawn in. In a non-portrait orientation on a view taller than
     * it is wide, it returns width squared over height, which gives the band the view's
     * proportions turned sideways. For example, a 1080 by 1920 view gives 1080*1080/1920 = 607
     * after integer division. In every other case it is the full height.
     */
    public int getViewHeight() {
        return orientation != Configuration.ORIENTATION_PORTRAIT &&
                (getHeight() > getWidth()) ? getWidth() * getWidth() / getHeight() : getHeight();
    }

    public void setLeftMode(boolean leftMode) {
        this.leftMode = leftMode;
    }

    /**
     * postInvalidate may be called off the UI thread, and it schedules a redraw with the new
     * layout.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        postInvalidate();
    }

    public int getOrientation() {
        return this.orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Context context = getContext();
        // Falls back to system resources so sp sizes can still be converted when there is no
        // context.
        Resources res = (context == null) ? Resources.getSystem() : context.getResources();
        // True only for the shortened landscape band. The canvas is shifted down to centre the
        // band, e.g. (1920 - 607) / 2 = 656 px, the band is outlined, and text drops to 14sp from
        // 28sp. Fill style is restored after the outline so later text is drawn filled.
        if (getViewHeight() < getHeight()) {
            canvas.translate(0, (getHeight() - getViewHeight()) / 2);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, getWidth(), getViewHeight(), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.
                    COMPLEX_UNIT_SP, 14, res.getDisplayMetrics()));
        } else {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.
                    COMPLEX_UNIT_SP, 28, res.getDisplayMetrics()));
        }

        // Landscape layout: columns split at 3/8 and 5/8 of the width, and the middle column is
        // cut at 1/3 and 2/3 of the band height.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Each line is drawn twice: first one pixel down or right in the darker color, then at
            // its exact place in the lighter one, which gives a shadowed edge. In left mode the
            // left vertical runs from the top to 2/3 and the right one from 1/3 to the bottom.
            if (leftMode) {
                // Reset because the previous draw left the paint bold after its labels.
                paint.setFakeBoldText(false);
                paint.setColor(0xFF636363);

                canvas.drawLine(threeEighthsX * getWidth(), thirdY * getViewHeight() + 1,
                        fiveEighthsX * getWidth(), thirdY * getViewHeight() + 1, paint);

                canvas.drawLine(threeEighthsX * getWidth(), twoThirdsY * getViewHeight() + 1,
                        fiveEighthsX * getWidth(), twoThirdsY * getViewHeight() + 1, paint);

                canvas.drawLine(threeEighthsX * getWidth() + 1, 0,
                        threeEighthsX * getWidth() + 1, twoThirdsY * getViewHeight(), paint);

                canvas.drawLine(fiveEighthsX * getWidth() + 1, thirdY * getViewHeight(),
                        fiveEighthsX * getWidth() + 1, getViewHeight(), paint);


                paint.setColor(0xFF747373);

                canvas.drawLine(threeEighthsX * getWidth(), thirdY * getViewHeight(),
                        fiveEighthsX * getWidth(), thirdY * getViewHeight(), paint);

                canvas.drawLine(threeEighthsX * getWidth(), twoThirdsY * getViewHeight(),
                        fiveEighthsX * getWidth(), twoThirdsY * getViewHeight(), paint);

                canvas.drawLine(threeEighthsX * getWidth(), 0,
                        threeEighthsX * getWidth(), twoThirdsY * getViewHeight(), paint);

                canvas.drawLine(fiveEighthsX * getWidth(), thirdY * getViewHeight(),
                        fiveEighthsX * getWidth(), getViewHeight(), paint);

                paint.setColor(0xAADDDBDC);
                paint.setFakeBoldText(true);

                // Labels are centred in their zone on x. Adding a third of the text size to the
                // baseline roughly centres the glyphs on the given y. The left column centre is
                // 3/8 of the width halved, i.e. 3/16; the right one is 5/8 plus half of the
                // remaining 3/8, i.e. 13/16.
                canvas.drawText("下一页", threeEighthsX * getWidth() / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("菜单", getWidth() / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("上一页", fiveEighthsX * getWidth() +
                                (getWidth() - fiveEighthsX * getWidth()) / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
            } else {
                // Mirror of left mode: the left vertical runs from 1/3 to the bottom, the right
                // one from the top to 2/3, and the two page labels swap sides.
                paint.setFakeBoldText(false);
                paint.setColor(0xFF636363);

                canvas.drawLine(threeEighthsX * getWidth(), thirdY * getViewHeight() + 1,
                        fiveEighthsX * getWidth(), thirdY * getViewHeight() + 1, paint);

                canvas.drawLine(threeEighthsX * getWidth(), twoThirdsY * getViewHeight() + 1,
                        fiveEighthsX * getWidth(), twoThirdsY * getViewHeight() + 1, paint);

                canvas.drawLine(threeEighthsX * getWidth() + 1, thirdY * getViewHeight(),
                        threeEighthsX * getWidth() + 1, getViewHeight(), paint);

                canvas.drawLine(fiveEighthsX * getWidth() + 1, 0,
                        fiveEighthsX * getWidth() + 1, twoThirdsY * getViewHeight(), paint);


                paint.setColor(0xFF747373);

                canvas.drawLine(threeEighthsX * getWidth(), thirdY * getViewHeight(),
                        fiveEighthsX * getWidth(), thirdY * getViewHeight(), paint);

                canvas.drawLine(threeEighthsX * getWidth(), twoThirdsY * getViewHeight(),
                        fiveEighthsX * getWidth(), twoThirdsY * getViewHeight(), paint);

                canvas.drawLine(threeEighthsX * getWidth(), thirdY * getViewHeight(),
                        threeEighthsX * getWidth(), getViewHeight(), paint);

                canvas.drawLine(fiveEighthsX * getWidth(), 0,
                        fiveEighthsX * getWidth(), twoThirdsY * getViewHeight(), paint);

                paint.setColor(0xAADDDBDC);
                paint.setFakeBoldText(true);

                canvas.drawText("上一页", threeEighthsX * getWidth() / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("菜单", getWidth() / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("下一页", fiveEighthsX * getWidth() +
                                (getWidth() - fiveEighthsX * getWidth()) / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
            }
        } else {
            // Portrait layout: columns at 1/3 and 2/3 of the width, rows at 3/8 and 5/8 of the
            // height. In left mode the left vertical runs from the top to 5/8 and the right one
            // from 3/8 to the bottom.
            if (leftMode) {
                paint.setFakeBoldText(false);
                paint.setColor(0xFF636363);

                canvas.drawLine(thirdX * getWidth(), threeEighthsY * getViewHeight() + 1,
                        twoThirdsX * getWidth(), threeEighthsY * getViewHeight() + 1, paint);

                canvas.drawLine(thirdX * getWidth(), fiveEighthsY * getViewHeight() + 1,
                        twoThirdsX * getWidth(), fiveEighthsY * getViewHeight() + 1, paint);

                canvas.drawLine(thirdX * getWidth() + 1, 0,
                        thirdX * getWidth() + 1, fiveEighthsY * getViewHeight(), paint);

                canvas.drawLine(twoThirdsX * getWidth() + 1, threeEighthsY * getViewHeight(),
                        twoThirdsX * getWidth() + 1, getViewHeight(), paint);


                paint.setColor(0xFF747373);

                canvas.drawLine(thirdX * getWidth(), threeEighthsY * getViewHeight(),
                        twoThirdsX * getWidth(), threeEighthsY * getViewHeight(), paint);

                canvas.drawLine(thirdX * getWidth(), fiveEighthsY * getViewHeight(),
                        twoThirdsX * getWidth(), fiveEighthsY * getViewHeight(), paint);

                canvas.drawLine(thirdX * getWidth(), 0,
                        thirdX * getWidth(), fiveEighthsY * getViewHeight(), paint);

                canvas.drawLine(twoThirdsX * getWidth(), threeEighthsY * getViewHeight(),
                        twoThirdsX * getWidth(), getViewHeight(), paint);

                paint.setColor(0xAADDDBDC);
                paint.setFakeBoldText(true);

                // Previous page sits in the top band, centred over the part right of the 1/3 line
                // (x = 2/3 of the width, y = 3/16 of the height). Next page sits in the bottom
                // band, left of the 2/3 line (x = 1/3, y = 13/16).
                canvas.drawText("上一页", thirdX * getWidth() +
                                (getWidth() - thirdX * getWidth()) / 2,
                        threeEighthsY * getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("菜单", getWidth() / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("下一页", twoThirdsX * getWidth() / 2,
                        fiveEighthsY * getViewHeight() +
                                (getViewHeight() - fiveEighthsY * getViewHeight()) / 2
                                + paint.getTextSize() / 3, paint);
            } else {
                // Mirror of portrait left mode: the left vertical runs from 3/8 to the bottom and
                // the right one from the top to 5/8. The labels change horizontal places, putting
                // previous page at x = 1/3 in the top band and next page at x = 2/3 in the bottom
                // band.
                paint.setFakeBoldText(false);
                paint.setColor(0xFF636363);

                canvas.drawLine(thirdX * getWidth(), threeEighthsY * getViewHeight() + 1,
                        twoThirdsX * getWidth(), threeEighthsY * getViewHeight() + 1, paint);

                canvas.drawLine(thirdX * getWidth(), fiveEighthsY * getViewHeight() + 1,
                        twoThirdsX * getWidth(), fiveEighthsY * getViewHeight() + 1, paint);

                canvas.drawLine(thirdX * getWidth() + 1, threeEighthsY * getViewHeight(),
                        thirdX * getWidth() + 1, getViewHeight(), paint);

                canvas.drawLine(twoThirdsX * getWidth() + 1, 0,
                        twoThirdsX * getWidth() + 1, fiveEighthsY * getViewHeight(), paint);


                paint.setColor(0xFF747373);

                canvas.drawLine(thirdX * getWidth(), threeEighthsY * getViewHeight(),
                        twoThirdsX * getWidth(), threeEighthsY * getViewHeight(), paint);

                canvas.drawLine(thirdX * getWidth(), fiveEighthsY * getViewHeight(),
                        twoThirdsX * getWidth(), fiveEighthsY * getViewHeight(), paint);

                canvas.drawLine(thirdX * getWidth(), threeEighthsY * getViewHeight(),
                        thirdX * getWidth(), getViewHeight(), paint);

                canvas.drawLine(twoThirdsX * getWidth(), 0,
                        twoThirdsX * getWidth(), fiveEighthsY * getViewHeight(), paint);

                paint.setColor(0xAADDDBDC);
                paint.setFakeBoldText(true);

                canvas.drawText("上一页", twoThirdsX * getWidth() / 2,
                        threeEighthsY * getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("菜单", getWidth() / 2,
                        getViewHeight() / 2 + paint.getTextSize() / 3, paint);
                canvas.drawText("下一页", thirdX * getWidth() +
                                (getWidth() - thirdX * getWidth()) / 2,
                        fiveEighthsY * getViewHeight() +
                                (getViewHeight() - fiveEighthsY * getViewHeight()) / 2
                                + paint.getTextSize() / 3, paint);
            }
        }
    }

    /**
     * Must be called before each showing that should go full screen, because hiding resets the
     * flag.
     */
    public void enableFullScreen() {
        fullScreen = true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (fullScreen) {
            if (visibility == VISIBLE) {
                ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullScreen = false;
            }
        }
    }
}
