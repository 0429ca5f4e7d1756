/*
 * Horizontal book row for a Tangram cell. initViews inflates the item layout once and sizes its
 * texts from BookCityDimens. postBindView fills title, author, category and cover from cell
 * params, and shows or hides the category and mark image depending on whether their params are
 * empty. Clicks are handed to the bound cell.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityDimens;

public class BookHorizontalShortView extends CellBaseView {
    private TextView nameText;
    private TextView authorText;
    private TextView typeText;
    private ImageView coverImage;
    private ImageView finishedImage;
    public BookHorizontalShortView(Context context) {
        super(context);
        initViews();
    }

    public BookHorizontalShortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BookHorizontalShortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {

        inflate(getContext(), R.layout.bookcity_grid_item_h, this);
        nameText = (TextView) findViewById(R.id.book_name);
        // COMPLEX_UNIT_PX takes the BookCityDimens values as raw pixels with no further scaling.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getBannerHeight());
        authorText = (TextView) findViewById(R.id.book_author);
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getTitleSize());
        typeText = (TextView) findViewById(R.id.book_type);
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getLineHeight());
        coverImage = (ImageView) findViewById(R.id.cover);
        finishedImage = (ImageView) findViewById(R.id.finished);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text column gets a fixed height equal to the cover width value, so its height does
        // not follow the text length.
        textLayoutParams.height = BookCityDimens.getCoverWidth();
        findViewById(R.id.book_text_layout).setLayoutParams(textLayoutParams);
    }
    @Override
    public void cellInited(BaseCell cell) {
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        String author = cell.optStringParam("AuthorName");
        authorText.setText(author);
        String name = cell.optStringParam("Title");
        nameText.setText(name);
        String type  = cell.optStringParam("ClassName");
        // INVISIBLE keeps the category's space so the other texts do not move. When it is shown,
        // ClassColor must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException.
        if(TextUtils.isEmpty(type)) {
            typeText.setVisibility(INVISIBLE);
        }else {
            typeText.setVisibility(VISIBLE);
            typeText.setText(type);
            typeText.setTextColor(Color.parseColor(cell.optStringParam("ClassColor")));
        }
        String coverUrl = cell.optStringParam("BigCover");
        ImageUtils.doLoadImageUrl(coverImage, coverUrl);

        // The mark uses GONE instead and leaves the layout when MarkUrl is empty; both states are
        // set on every bind because the view is reused.
        String markUrl = cell.optStringParam("MarkUrl");
        if (!TextUtils.isEmpty(markUrl)) {
            finishedImage.setVisibility(View.VISIBLE);
            ImageUtils.doLoadImageUrl(finishedImage, markUrl);
        } else {
            finishedImage.setVisibility(View.GONE);
        }
    }
}
