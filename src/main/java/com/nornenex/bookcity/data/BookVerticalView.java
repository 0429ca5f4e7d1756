/*
 * Shows one book as a vertical grid cell: a cover with an optional mark image, and title and
 * author text. initViews inflates the layout once per instance, sets pixel text sizes, and gives
 * both text views a width tied to the screen width through COVER_WIDTH_RATIO. postBindView then
 * fills the views from the cell's Title, AuthorName, BigCover and MarkUrl params on each bind.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityDimens;

/**
 *   垂直模式演示
 */
public class BookVerticalView extends CellBaseView{
  private TextView titleView;
  private TextView authorView;
  private ImageView coverImage;
  private ImageView finishedImage;
  private Context context;

  public BookVerticalView(Context context) {
    super(context);
    initViews(context);
  }

  public BookVerticalView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public BookVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void initViews(Context context) {
    this.context = context;
    inflate(getContext(), R.layout.bookcity_grid_item_v, this);
    titleView = findViewById(R.id.book_name);
    // Text sizes are in pixels, taken from BookCityDimens as they stand.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getSmallGap());
    authorView = findViewById(R.id.book_author);
    authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getPadding());
    coverImage = findViewById(R.id.cover);
    finishedImage = findViewById(R.id.finished);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // The text width is a fixed fraction of the screen width: on a 1080 px wide screen, 1080 ×
    // 0.222 = 239.76, truncated to 239 px. Both text views share this one params object.
    params.width = (int) (NetworkUtil.getScreenWidth() * COVER_WIDTH_RATIO);
    titleView.setLayoutParams(params);
    authorView.setLayoutParams(params);
  }

  @Override
  public void cellInited(BaseCell cell) {
    // The bound cell handles taps on the whole view.
    setOnClickListener(cell);
  }

  @Override
  public void postBindView(BaseCell cell) {
    titleView.setText(cell.optStringParam("Title"));
    authorView.setText(cell.optStringParam("AuthorName"));
    String coverUrl = cell.optStringParam("BigCover");
    ImageUtils.doLoadImageUrl(coverImage,coverUrl);
    String finishedUrl = cell.optStringParam("MarkUrl");
    // The mark is loaded only for a non-empty MarkUrl; otherwise it is set GONE so it takes no
    // space and no stale mark stays visible.
    if(!TextUtils.isEmpty(finishedUrl) ) {
      finishedImage.setVisibility(View.VISIBLE);
      ImageUtils.doLoadImageUrl(finishedImage, finishedUrl);
    } else {
      finishedImage.setVisibility(View.GONE);
    }
  }

  /**
   * Fraction of the screen width used as the width of the title and author text.
   */
  public static final float COVER_WIDTH_RATIO = 0.222f;
}
