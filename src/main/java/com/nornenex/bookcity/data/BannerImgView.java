/*
 * Image view for Tangram banner cells that sizes its free side from an aspect ratio, width divided
 * by height. postBindView takes the ratio from the image URL or, with higher priority, from the
 * cell style. setImageDrawable may replace it with the loaded drawable's own size, and onMeasure
 * then derives one dimension from the other. Clicks go to the bound cell.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.tmall.wireless.tangram.util.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BannerImgView extends ImageView implements ITangramViewLifeCycle{

    /**
     * NaN means no ratio is known, and onMeasure then keeps the size super measured.
     */
    private float ratio = Float.NaN;
    private int fixBy = FIX_BY_WIDTH;
    /**
     * Under DEFAULT a loaded drawable's size replaces the ratio; under STYLE the ratio stays as
     * set.
     */
    private int ratioPriority = RATIO_PRIORITY_DEFAULT;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {FIX_BY_WIDTH, FIX_BY_HEIGHT})
    public @interface FixBy {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {RATIO_PRIORITY_DEFAULT, RATIO_PRIORITY_STYLE})
    public @interface RatioPriority {}

    public static final int FIX_BY_WIDTH = 0;
    public static final int FIX_BY_HEIGHT = 1;

    public static final int RATIO_PRIORITY_DEFAULT = 1;
    public static final int RATIO_PRIORITY_STYLE = 2;

    public BannerImgView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BannerImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BannerImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Also resets the priority to DEFAULT, so a later drawable can override this ratio.
     */
    public void setRatio(float ratio) {
        setRatioWithPriority(ratio, BannerImgView.RATIO_PRIORITY_DEFAULT);
    }

    /**
     * @param priority 加载图片时一般都是用默认优先级，会以图片的宽高进行加载，仅在特殊布局下需要赋予自定义优先级
     */
    public void setRatioWithPriority(float ratio, @RatioPriority int priority) {
        this.ratio = ratio;
        this.ratioPriority = priority;
    }
    public float getRatio() {
        return ratio;
    }

    public void setFixBy(@FixBy int fixBy) {
        this.fixBy = fixBy;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // The h > 0 check skips drawables with no positive intrinsic height
            // (getIntrinsicHeight returns -1 when there is none) and avoids dividing by zero. A
            // 750 x 300 bitmap gives 2.5.
            if (h > 0 && ratioPriority == BannerImgView.RATIO_PRIORITY_DEFAULT) setRatio((float) w / h);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only a side whose spec is not EXACTLY is recomputed; adding 0.5 before truncating rounds
        // to nearest, and AT_MOST caps the result at the spec size.
        if (!Float.isNaN(ratio)) {
            if (fixBy == FIX_BY_WIDTH) {
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (heightMode != MeasureSpec.EXACTLY) {
                    int width = getMeasuredWidth();
                    // Example: width 1000 with ratio 2.5 gives (int)(400 + 0.5) = 400; under
                    // AT_MOST with size 300 the height becomes 300.
                    setMeasuredDimension(width, heightMode == MeasureSpec.AT_MOST ? Math.min(maxHeight, (int) (width / ratio + 0.5f)) : (int) (width / ratio + 0.5f));
                }

            } else if (fixBy == FIX_BY_HEIGHT) {
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (widthMode != MeasureSpec.EXACTLY) {
                    int height = getMeasuredHeight();
                    // Example: height 200 with ratio 2.5 gives a width of 500.
                    setMeasuredDimension(widthMode == MeasureSpec.AT_MOST ? Math.min(maxWidth, (int) (height * ratio + 0.5f)) : (int) (height * ratio + 0.5f), height);
                }
            }
        }


    }

    @Override
    public void cellInited(BaseCell cell) {
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        String imgSrc = cell.optStringParam("Src");

        // Order matters: the URL ratio is set first at default priority, then a valid style
        // aspectRatio overrides it at STYLE priority, so the drawable loaded next cannot replace
        // it.
        this.setRatio(Utils.getImageRatio(imgSrc));

        if (cell.style != null && !Float.isNaN(cell.style.aspectRatio)) {
            this.setRatioWithPriority(cell.style.aspectRatio, BannerImgView.RATIO_PRIORITY_STYLE);
        }

        ImageUtils.doLoadImageUrl(this,imgSrc);

        // Set again at bind time because the view may now show a different cell than at init.
        setOnClickListener(cell);
    }

    @Override
    public void postUnBindView(BaseCell cell) {

    }
}
