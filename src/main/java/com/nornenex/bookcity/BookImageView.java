/*
 * An ImageView that crops its image around the centre. After normal measuring, it forces its own
 * size to BookCityDimens' margin size wide and cover width tall, whatever the layout asks for.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BookImageView extends ImageView {

    public BookImageView(Context context) {
        super(context);
        initView();
    }

    public BookImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BookImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView(){
        //设置图片截取的模式，以居中点为参考点进行截取
        this.setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        /*定制图片的尺寸*/
        int width = BookCityDimens.getMarginSize();
        // On a 1080-wide screen this gives 216 by 293. Both values are 0 until
        // BookCityDimens.computeSizes has run.
        int height = BookCityDimens.getCoverWidth();
        setMeasuredDimension(width,height);
    }
}
