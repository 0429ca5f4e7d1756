package com.nornenex.bookcity.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.nornenex.account.R;

/**
 * Centred section title ("title-view2"): the cell's "Title" over an optional "Intro" line. A tap
 * goes to the cell, which opens its InfoUrl or Href.
 */
public class HeadView2 extends CellBaseView {
    private TextView titleText;
    private TextView introText;

    public HeadView2(Context context) {
        super(context);
        initViews();
    }

    public HeadView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HeadView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bookcity_title2, this);
        titleText = (TextView) findViewById(R.id.head_title);
        introText = (TextView) findViewById(R.id.head_intro);
    }

    @Override
    public void cellInited(BaseCell cell) {
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        titleText.setText(cell.optStringParam("Title"));
        String intro = cell.optStringParam("Intro");
        // GONE on every bind without an intro, so a reused view drops the previous cell's line.
        if (TextUtils.isEmpty(intro)) {
            introText.setVisibility(GONE);
        } else {
            introText.setVisibility(VISIBLE);
            introText.setText(intro);
        }
        setOnClickListener(cell);
    }
}
