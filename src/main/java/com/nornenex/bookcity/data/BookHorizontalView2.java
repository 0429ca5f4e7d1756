/*
 * Displays one book as a horizontal Tangram cell built from the bookcity_horizontal2 layout: a
 * cover image, title, intro, author, a coloured category label and an optional mark. Every
 * constructor runs initViews right after the superclass constructor, so the cached child views
 * exist before Tangram calls cellInited (click wiring) and postBindView (data). Binding reads the
 * cell's string params AuthorName, Title, Intro, ClassName, ClassColor, MarkUrl and BigCover and
 * writes them straight into the cached views.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityDimens;

/**
 *   水平模式演示
 */
public class BookHorizontalView2 extends CellBaseView {
  private TextView titleView;
  private TextView introView;
  private TextView authorView;
  private TextView typeView;
  private ImageView coverImage;
  private ImageView finishedImage;

  public BookHorizontalView2(Context context) {
    super(context);
    initViews();
  }

  public BookHorizontalView2(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public BookHorizontalView2(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.bookcity_horizontal2, this);
    titleView = findViewById(R.id.book_name);
    // Text sizes are set in pixels from BookCityDimens values, overriding whatever size the layout
    // file declares.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getBannerHeight());
      introView = findViewById(R.id.book_intro);
      introView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getIconSize());
      authorView = findViewById(R.id.book_author);
      authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getTitleSize());
      typeView = findViewById(R.id.book_type);
      typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getLineHeight());
      coverImage = findViewById(R.id.book_cover);
      finishedImage = findViewById(R.id.book_finished);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
              LayoutParams.WRAP_CONTENT);
      // The text column gets a fixed height equal to BookCityDimens.getCoverWidth(), while its
      // width stays WRAP_CONTENT.
      params.height = BookCityDimens.getCoverWidth();//高度自适应
      findViewById(R.id.book_text_layout).setLayoutParams(params);
  }

    @Override
    public void cellInited(BaseCell cell) {
        // Clicks are forwarded to the cell, which acts as the view's OnClickListener.
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        authorView.setText(cell.optStringParam("AuthorName"));
        titleView.setText(cell.optStringParam("Title"));
        introView.setText(cell.optStringParam("Intro"));
        typeView.setText(cell.optStringParam("ClassName"));
        // ClassColor must be a string that Color.parseColor accepts, such as #RRGGBB or #AARRGGBB;
        // the category label's text colour is reset from it on every bind.
        typeView.setTextColor(Color.parseColor(cell.optStringParam("ClassColor")));
        String finishedUrl = cell.optStringParam("MarkUrl");
        // An empty or missing MarkUrl hides the mark with GONE, which also clears a mark left over
        // from a previously bound cell.
        if (!TextUtils.isEmpty(finishedUrl)) {
            finishedImage.setVisibility(View.VISIBLE);
            ImageUtils.doLoadImageUrl(finishedImage, finishedUrl);
        } else {
            finishedImage.setVisibility(View.GONE);
        }
        ImageUtils.doLoadImageUrl(coverImage, cell.optStringParam("BigCover"));
    }
}
