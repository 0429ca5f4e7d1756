/*
 * Renders one book as a horizontal Tangram cell: a cover, title, intro, author and category text,
 * and an optional mark image. Every constructor calls initViews, which inflates the layout, caches
 * the child views, and fixes their pixel text sizes and the text column height once. Tangram then
 * calls cellInited, where the cell registers itself as click listener, and postBindView, which
 * copies the cell's string params into the cached views each time data is bound.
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
public class BookHorizontalView extends CellBaseView{
  private TextView titleView;
  private TextView introView;
  private TextView authorView;
  private TextView typeView;
  private ImageView coverImage;
  /**
   * Mark overlay, visible only while the bound cell has a non-empty MarkUrl.
   */
  private ImageView finishedImage;

  public BookHorizontalView(Context context) {
    super(context);
    initViews();
  }

  public BookHorizontalView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public BookHorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.bookcity_horizontal, this);
    titleView = findViewById(R.id.book_name);
    // Sizes are given in raw pixels (COMPLEX_UNIT_PX), so the values from BookCityDimens are
    // applied as-is with no density scaling.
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
    params.height = BookCityDimens.getCoverWidth();//高度自适应
    findViewById(R.id.book_text_layout).setLayoutParams(params);
  }

  @Override
  public void cellInited(BaseCell cell) {
    // The bound BaseCell itself becomes this view's click listener, so taps are handled by the
    // cell rather than by this view.
    setOnClickListener(cell);
  }

  @Override
  public void postBindView(BaseCell cell) {
    authorView.setText(cell.optStringParam("AuthorName"));
    titleView.setText(cell.optStringParam("Title"));
    introView.setText(cell.optStringParam("Intro"));
    typeView.setText(cell.optStringParam("ClassName"));
    typeView.setTextColor(Color.parseColor(cell.optStringParam("ClassColor")));
    String finishedUrl = cell.optStringParam("MarkUrl");
    // Both branches set visibility because the view can be rebound; without GONE here, a mark from
    // an earlier cell would stay visible.
    if(!TextUtils.isEmpty(finishedUrl) ) {
      finishedImage.setVisibility(View.VISIBLE);
      ImageUtils.doLoadImageUrl(finishedImage, finishedUrl);
    } else {
      finishedImage.setVisibility(View.GONE);
    }
    // The cover is loaded on every bind, whatever the mark branch did.
    ImageUtils.doLoadImageUrl(coverImage, cell.optStringParam("BigCover"));
  }
}
