/*
 * Draws a reading-page footer piece: a small battery outline whose fill follows the charge level,
 * then the current time as HH:mm. Both sit on one line, padding above the bottom edge. A broadcast
 * receiver registered in the constructor stores the level and posts redraws on battery changes and
 * on each minute tick, so onDraw reads the clock itself. Size, colour and font come from the
 * ReadSettings singleton; applyTheme and updateMetrics re-read them after settings change, and the
 * receiver stays registered until unregisterReceiver2 is called.
 */
package com.nornenex.bookread.view.updown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;

import java.text.SimpleDateFormat;

public class TimeBatteryView extends View {
    /**
     * Registered in the constructor against the passed context and removed only by
     * unregisterReceiver2.
     */
    BroadcastReceiver batteryReceiver;
    /**
     * Charge as a fraction from 0 to 1; it stays 0 until a battery broadcast with a valid level
     * arrives, and while it is 0 onDraw skips the fill block.
     */
    private float batteryLevel;
    private Paint paint;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private RectF batteryBodyRect;
    private RectF batteryFillRect; //电池中的电量块
    private RectF batteryNubRect;//电池右侧的小凸起
    private int batteryWidth = DensityUtil.dp(17);
    private int batteryHeight = DensityUtil.dp(9);
    private float cornerRadiusX = DensityUtil.dp(2);
    private float cornerRadiusY = DensityUtil.dp(2);
    /**
     * Half the configured up/down spacing, added to the measured height; set here and again by
     * updateMetrics.
     */
    private int contentHeight = 0;
    private Rect timeTextBounds;
    private int textGap = DensityUtil.dp(4);
    private int tailPadding = DensityUtil.dp(1);


    public TimeBatteryView(Context context) {
        this(context, null);
    }

    public TimeBatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TimeBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); // 获得当前电量
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); //获得手机总电量
                    if (level >= 0 && scale > 0) { //防止分母0
                        batteryLevel = (float) level / scale; //转成float
                        postInvalidate();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                    // The minute tick carries no data; a redraw is enough because onDraw formats
                    // the current time itself.
                    postInvalidate();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        context.registerReceiver(batteryReceiver, intentFilter);
        int nubWidth = DensityUtil.dp(3);
        int gap = DensityUtil.dp(1);
        batteryBodyRect = new RectF(0, 0, batteryWidth, batteryHeight);
        // Only the 1dp inset on the left, top and bottom matters here; the right edge is
        // recomputed in onDraw from the current level.
        batteryFillRect = new RectF(gap, gap, gap - gap * 2 + (int) (batteryWidth * batteryLevel), gap + batteryHeight - gap * 2);
        // The nub is centred on the body with integer halves: if the dp values came out as 9 and 3
        // pixels, top = 9/2 - 3/2 = 3 and bottom = 3 + 3 = 6, and it sticks out 2dp past the body.
        batteryNubRect = new RectF(batteryWidth, batteryHeight / 2 - nubWidth / 2, batteryWidth + DensityUtil.dp(2), nubWidth + batteryHeight / 2 - nubWidth / 2);
        contentHeight = (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2f);
        timeTextBounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(ReadSettings.getInstance().getPageTextSize());
        paint.setColor(ReadSettings.getInstance().getInfoTextColor());
        paint.setTypeface(ReadSettings.getInstance().getTypeface());
        // Width is measured from a fixed five-character sample, so the view does not resize as
        // the minutes change.
        paint.getTextBounds("88:88", 0, 5, timeTextBounds); //计算出时间的宽度
    }

    public void applyTheme() {
        paint.setColor(ReadSettings.getInstance().getInfoTextColor());
        paint.setTypeface(ReadSettings.getInstance().getTypeface());
        // Bounds are re-read because a new typeface can change the width of the sample, and
        // requestLayout lets onMeasure pick up that width.
        paint.getTextBounds("88:88", 0, 5, timeTextBounds);
        requestLayout();
        postInvalidate();
    }

    public void updateMetrics() {
        contentHeight = (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2f);
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // Wrap-content width covers battery, nub, gap, time and a trailing pad; in other modes the
        // spec size is used as given.
        int width = widthSpecMode == MeasureSpec.AT_MOST ?
                (int) (timeTextBounds.width() + batteryNubRect.right + textGap + tailPadding)
                : widSpecSize;

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // With info hidden only the spacing half remains, so the footer still keeps its vertical
        // gap while drawing nothing.
        int height = heightSpecMode == MeasureSpec.AT_MOST ?
                ReadSettings.getInstance().isShowInfo() ? ReadSettings.getInstance().getPageTextSize() + contentHeight + ReadLayoutConfig.getInstance().padding : contentHeight
                : heightSpecSize;
        setMeasuredDimension(
                width,
                height);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (!ReadSettings.getInstance().isShowInfo()) {
            return;
        }
        // The time starts textGap to the right of the nub; its baseline sits padding above the
        // bottom, the same line the battery bottom is moved to below.
        canvas.drawText(timeFormat.format(System.currentTimeMillis()), batteryNubRect.right + textGap, getHeight() - ReadLayoutConfig.getInstance().padding, paint);
        // One paint serves text and shapes, so the FILL style left at the end is what the next
        // frame's drawText uses.
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The battery rects are built with their top at y 0; this shift makes their bottom end
        // padding above the view's bottom.
        canvas.translate(  0, getHeight() - batteryHeight - ReadLayoutConfig.getInstance().padding);
        canvas.drawRoundRect(batteryBodyRect, cornerRadiusX, cornerRadiusY, paint);
        paint.setStyle(Paint.Style.FILL);
        if (batteryLevel != 0) {
            // Example: a 17px body at level 0.5 gives (int) 8.5 = 8, minus the 1dp inset, as the
            // fill's right edge.
            batteryFillRect.right = (int) (batteryWidth * batteryLevel) - DensityUtil.dp(1);
            canvas.drawRoundRect(batteryFillRect, cornerRadiusX, cornerRadiusY, paint);
        }
        canvas.drawRoundRect(batteryNubRect, cornerRadiusX, cornerRadiusY, paint);
    }

    public void unregisterReceiver2() {
        // Every Throwable is caught, so a second call, where unregisterReceiver rejects an unknown
        // receiver, only prints a stack trace.
        try {
            getContext().unregisterReceiver(batteryReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
