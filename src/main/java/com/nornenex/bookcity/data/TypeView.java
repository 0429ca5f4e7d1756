/*
 * Shows a single text label for a Tangram cell, built in code rather than inflated from a layout.
 * Each bind puts the cell's "Content" string into a centred black TextView on a rounded
 * background, and taps are handed to the bound cell.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityDimens;

public class TypeView extends CellBaseView {
    private TextView typeText;
    public TypeView(Context context) {
        super(context);
        initViews();
    }
    public TypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public TypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    private void initViews() {
        typeText = new TextView(getContext());
        FrameLayout.LayoutParams langLLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width equals the margin size, and height is computed as (margin * 3) / 5 in integer
        // arithmetic. A margin of 100 px gives 100 × 60 px, and 101 also gives a height of 60
        // because the remainder is dropped.
        langLLp.width = BookCityDimens.getMarginSize();
        langLLp.height = BookCityDimens.getMarginSize() * 3/5;
        typeText.setLayoutParams(langLLp);
        typeText.setTextColor(Color.parseColor("#000000"));
        typeText.setBackgroundResource(R.drawable.corners_brown_gray_light_normal);
        // Text size is given in raw pixels, taken from the banner height value in BookCityDimens.
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getBannerHeight());
        typeText.setGravity(Gravity.CENTER);
        this.addView(typeText);
    }

    @Override
    public void cellInited(BaseCell cell) {
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        String type = cell.optStringParam("Content");
        typeText.setText(type);
        // Set again on each bind so taps follow the cell currently bound, not only the one seen in
        // cellInited.
        setOnClickListener(cell);
    }
}
