/*
 * Fills a reusable Tangram cell view with a title and an icon, taken from the cell's params on
 * each bind.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;

/**
 * One-line event notice ("huodong-txt-view"): an icon, the cell's "Src" or the event mark, before
 * its "Title". A tap goes to the cell, which opens its InfoUrl or Href.
 */
public class HuodongTxtView extends CellBaseView {
    private ImageView iconImage;
    private TextView titleText;

    public HuodongTxtView(Context context) {
        super(context);
        initViews();
    }

    public HuodongTxtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HuodongTxtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bookcity_huodong_txt, this);
        iconImage = (ImageView) findViewById(R.id.huodong_icon);
        titleText = (TextView) findViewById(R.id.huodong_title);
    }

    @Override
    public void cellInited(BaseCell cell) {
        // The cell itself becomes the click listener. It is set again in postBindView so a reused
        // view follows the cell it currently shows.
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        titleText.setText(cell.optStringParam("Title"));
        String icon = cell.optStringParam("Src");
        // An empty or absent Src shows the bundled event icon, so a reused view also drops the
        // previous cell's image. Otherwise Tangram's ImageUtils loads the URL into the icon.
        if (TextUtils.isEmpty(icon)) {
            iconImage.setImageResource(R.drawable.huodong);
        } else {
            ImageUtils.doLoadImageUrl(iconImage, icon);
        }
        setOnClickListener(cell);
    }
}
