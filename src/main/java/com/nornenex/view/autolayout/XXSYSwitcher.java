/*
 * Draws a toggle switch from three bitmaps: an off track, an on track and a knob drawn over the
 * track. onDraw picks the track by comparing slipX with half the on-track width, and places the
 * knob at the left edge or flush right depending on checked, clamped to the track. Each press that
 * starts inside the track flips checked on release, moves slipX to the matching end and notifies
 * the listener; setChecked changes the state without notifying.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nornenex.account.R;

public class XXSYSwitcher extends View implements View.OnTouchListener {

    private boolean checked = false;
    private boolean isSlip = false;

    private Bitmap onBitmap = null;
    private Bitmap offBitmap = null;
    private Bitmap slipperyBitmap = null;
    private float downX = 0;
    private float slipX = 0;

    private OnChangedListener listener;

    public XXSYSwitcher(Context context) {
        super(context);
        init();
    }

    public XXSYSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        onBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.switcher_btn_on);
        offBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.switcher_btn_off);
        slipperyBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.switcher_btn_white);

        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = new Matrix();
        Paint paint = new Paint();

        // A slipX below half the track width draws the off track, so with a 100-pixel track a
        // slipX of 40 shows off and 60 shows on.
        if (slipX < (onBitmap.getWidth() / 2)) {
            canvas.drawBitmap(offBitmap, matrix, paint);
        } else {
            canvas.drawBitmap(onBitmap, matrix, paint);
        }

        float x = 0;

        // When isSlip is true the knob is centred on slipX; otherwise it sits at one end.
        if (isSlip) {
            if (slipX >= onBitmap.getWidth()) {
                x = onBitmap.getWidth() - (slipperyBitmap.getWidth() / 2);
            } else {
                x = slipX - (slipperyBitmap.getWidth() / 2);
            }
        } else {
            if (checked) {
                x = onBitmap.getWidth() - slipperyBitmap.getWidth();
            } else {
                x = 0;
            }
        }

        // Keeps the knob inside the track, between 0 and the track width minus the knob width.
        if (x < 0) {
            x = 0;
        } else if (x > onBitmap.getWidth() - slipperyBitmap.getWidth()) {
            x = onBitmap.getWidth() - slipperyBitmap.getWidth();
        }

        canvas.drawBitmap(slipperyBitmap, x, 0, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press to the right of or below the off-track bitmap returns false, so this
                // listener does not consume it.
                if (event.getX() > offBitmap.getWidth()
                        || event.getY() > offBitmap.getHeight()) {
                    return false;
                }
                isSlip = false;

                downX = event.getX();

                break;

            case MotionEvent.ACTION_MOVE:
                // Moving does not drag the knob; it only keeps slipX at the resting end for the
                // current state.
                if (checked) {
                    slipX = onBitmap.getWidth() - slipperyBitmap.getWidth();
                } else {
                    slipX = 0;
                }

                break;

            case MotionEvent.ACTION_UP:
                isSlip = false;
                // Every release toggles the state, however far the finger moved.
                checked = !checked;

                if (checked) {
                    slipX = onBitmap.getWidth() - slipperyBitmap.getWidth();
                } else {
                    slipX = 0;
                }

                if (listener != null) {
                    listener.onChanged(this, checked);
                }

                break;

            default:
                break;
        }

        // Each consumed event triggers a redraw, so the track and knob follow the new slipX and
        // checked values.
        invalidate();

        return true;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public interface OnChangedListener {
        public abstract void onChanged(XXSYSwitcher switcher, boolean checkState);
    }

    /**
     * This does not call the listener. It moves slipX and invalidates so the next onDraw
     * picks the matching track.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            slipX = offBitmap.getWidth();
        } else {
            slipX = 0;
        }

        this.checked = checked;
        invalidate();
    }
}
