/*
 * Shows a horizontally paging carousel of book covers, with the title and intro of the centered
 * book shown as text. postBindView styles the backgrounds, seal icon and text colours from cell
 * params, parses the Books JSON array into a list, hands it to the inner GalleryAdapter, and
 * scrolls to the second book. The adapter reports Integer.MAX_VALUE items and maps each position
 * onto the list by modulo, which gives an endless loop. GalleryLayoutManager scales items by their
 * distance from the center and reports the centered position, which is stored in selectedPosition
 * and lets a cover tap either scroll to that cover or open it.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookcity.BookCityDimens;
import com.nornenex.bookcity.GalleryRecyclerView;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.GalleryLayoutManager;
import com.nornenex.view.autolayout.ShadowContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 *   翻页模式演示
 */
public class GalleryView extends CellBaseView{
  private TextView bookNameView;
  private GalleryAdapter adapter;
  private GalleryLayoutManager layoutManager;
  private GalleryRecyclerView recyclerView;
  /**
   * Adapter position (not list index) of the centered item; the cover click handler compares it
   * against raw adapter positions.
   */
  private int selectedPosition;
  private View layout;
  private LinearLayout textLayout;
  private ImageView sealImage;
  private TextView bookIntroView;
  /**
   * Used to load background images with Picasso and to start the detail activity, which requires
   * an Activity.
   */
  private Context context;

  public GalleryView(Context context) {
    super(context);
    initViews(context);
  }

  public GalleryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void initViews(Context context) {
    this.context = context;
    inflate(context, R.layout.book_city_gallery, this);
    this.bookNameView = findViewById(R.id.book_city_gallery_book_name);
    this.bookNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getSmallGap());
    bookIntroView = findViewById(R.id.book_city_gallery_book_intro);
    bookIntroView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getPadding());
    textLayout = findViewById(R.id.book_city_gallery_text_layout);
    sealImage = findViewById(R.id.book_city_gallery_seal_img);
    this.layout = findViewById(R.id.book_city_gallery_layout);
    this.recyclerView = findViewById(R.id.book_city_gallery_recycler_view);
    this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each item gets the same inset on both sides, so two neighbours end up 2 × (marginSize /
        // 20) apart; with integer division, a margin under 20 gives no gap.
        int offset = BookCityDimens.getMarginSize() / 20;
        outRect.set(offset, 0, offset, 0);
      }
    });
    this.layoutManager = new GalleryLayoutManager(0);//横向的RecyclerView
    this.layoutManager.attachToRecyclerView(recyclerView);
    this.layoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
      @Override
      public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
        // Scaling is pivoted on the item's center so that shrinking keeps it centered in its slot.
        // fraction is its offset from the center: 0 gives scale 1.0, ±0.5 gives 0.9 and ±1 gives
        // 0.8.
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        float scale = 1 - Math.abs(fraction) * 0.2f;
        item.setScaleX(scale);
        item.setScaleY(scale);
      }
    });
    this.layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
      @Override
      public void onItemSelected(RecyclerView recyclerView, View item, int position) {
        // Stores the adapter position so that a tap on the centered cover opens it instead of
        // scrolling. The position is reduced modulo the list size before indexing: with 5 books,
        // position 12 shows the title and intro of book 2.
        selectedPosition = position;
        GalleryView.this.recyclerView.setCurrentSelectedItem(position);
        int i =  position % (adapter.getBooks().size());
        bookNameView.setText(adapter.getBooks().get(i).Title);
        bookIntroView.setText(adapter.getBooks().get(i).Intro);
      }
    });

    // The adapter starts with an empty list, so getItemCount returns 0 and nothing is laid out
    // until postBindView supplies books.
    this.adapter = new GalleryAdapter();
    this.recyclerView.setAdapter(adapter);
  }

  /**
   * Left empty: clicks are handled per cover inside the adapter, not by the cell.
   */
  @Override
  public void cellInited(BaseCell cell) {

  }

  @Override
  public void postBindView(BaseCell cell) {
    // Each background helper prefers a non-empty colour over an image URL; when both are empty,
    // the previous background is left as it is.
    setBackground2(cell.optStringParam("backgroundColor"),cell.optStringParam("backgroundImg"));
    setTextBackground(cell.optStringParam("textBackgroundColor"), cell.optStringParam("textBackgroundImg"));
    setSealIcon(cell.optStringParam("sealIcon"));
    // These two params must be strings that Color.parseColor accepts.
    this.bookNameView.setTextColor(Color.parseColor(cell.optStringParam("bookNameTextColor")));
    this.bookIntroView.setTextColor(Color.parseColor(cell.optStringParam("bookIntroTextColor")));
    JSONArray jsonArray = cell.optJsonArrayParam("Books");
    List<Entity.BookcityBook> books = new ArrayList<>();
    // Each entry is copied field by field with optString/optInt, so a missing key becomes an empty
    // string or 0 instead of raising an error.
    for (int i= 0; i < jsonArray.length(); i++) {
      Entity.BookcityBook book = new Entity.BookcityBook();
      book.AuthorName = jsonArray.optJSONObject(i).optString("AuthorName");
      book.ClassId  = jsonArray.optJSONObject(i).optInt("ClassId");
      book.ClassName = jsonArray.optJSONObject(i).optString("ClassName");
      book.Title = jsonArray.optJSONObject(i).optString("Title");
      book.BigCover = jsonArray.optJSONObject(i).optString("BigCover");
      book.MarkUrl = jsonArray.optJSONObject(i).optString("MarkUrl");
      book.ClassColor = jsonArray.optJSONObject(i).optString("ClassColor");
      book.Intro = jsonArray.optJSONObject(i).optString("Intro");
      book.InfoUrl = jsonArray.optJSONObject(i).optString("InfoUrl");
      books.add(book);
    }
    adapter.setBooks(books);
    // With more than two books, the carousel scrolls to adapter position 1 so that the second book
    // sits in the middle with a neighbour on each side; with one or two books, no initial scroll
    // happens.
    if (books.size() > 2) {
      recyclerView.smoothScrollToPosition(1); //初始化时让第二个为中间的书籍
    }
  }

  private void setSealIcon(String url) {
    // A null or empty URL leaves the seal image unchanged.
    if (url != null && url.length() > 0) {
      ImageUtils.doLoadImageUrl(sealImage, url);
    }
  }

  private void setTextBackground(String color, String url)  {
    if (color != null && color.length() > 0) {
      // A colour wins over the image URL; the image is fetched only when no colour is given.
      textLayout.setBackgroundColor(Color.parseColor(color));
    }
    else if (url != null && url.length() > 0) {
      final GalleryView view = this;
      Target target = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          Drawable drawable = new BitmapDrawable(bitmap);
          // View.setBackground exists only from API 16 on; older devices use the deprecated
          // setBackgroundDrawable.
          if (Build.VERSION.SDK_INT >= 16) {
            view.textLayout.setBackground(drawable);
          } else {
            view.textLayout.setBackgroundDrawable(drawable);
          }
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
          // When the image cannot be loaded, the text area falls back to a bundled background
          // drawable.
          view.textLayout.setBackgroundResource(R.drawable.book_city_gallery_text_bg);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
      };
      // Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps it
      // alive until the load completes; otherwise the callback could be garbage-collected and
      // never fire.
      textLayout.setTag(target);
      Picasso.with(context).load(url).noFade().into(target);
    }
  }

  private void setBackground2(String color, String url){
    if (color != null && color.length() > 0) {
      layout.setBackgroundColor(Color.parseColor(color));
    }
    else if (url != null && url.length() > 0) {
      final GalleryView view = this;
      Target target = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          Drawable drawable = new BitmapDrawable(bitmap);
          if (Build.VERSION.SDK_INT >= 16) {
            view.layout.setBackground(drawable);
          } else {
            view.layout.setBackgroundDrawable(drawable);
          }
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
          // A failed load falls back to the bundled gallery background.
          view.layout.setBackgroundResource(R.drawable.book_city_gallery_bg);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
      };
      // The tag holds the Target strongly, for the same reason as in setTextBackground.
      layout.setTag(target);
      Picasso.with(context).load(url).noFade().into(target);
    }
  }

  private class GalleryAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, replaced as a whole by setBooks.
     */
    List<Entity.BookcityBook> books;

    private GalleryAdapter() {
      books = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      bindItem((ItemHolder)viewHolder, position);
    }

    private void setBooks(List<Entity.BookcityBook> books) {
      this.books = books;
      notifyDataSetChanged();
    }

    private List<Entity.BookcityBook> getBooks() {
      return this.books;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      return createItemView(viewGroup, i);
    }

    public ItemHolder createItemView(ViewGroup viewGroup, int position) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_city_gallery_item, viewGroup, false);
      ShadowContainer.LayoutParams params = new ShadowContainer.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT
      );
      // Each cover is a quarter of the screen wide, with height 1.357 times the width: a 1080 px
      // screen gives 270 × 366 px (270 × 1.357 = 366.39, truncated).
      int s = NetworkUtil.getScreenWidth() / 4;
      params.width = s;
      params.height = (int)(s * 1.357F);
      view.setLayoutParams(params);
      return new ItemHolder(view);
    }

    public void bindItem(final ItemHolder itemHolder, final int i) {
      final GalleryAdapter adapter = this;
      // Maps the unbounded adapter position onto the list; with 4 books, position 9 binds book 1.
      int position = i % books.size();
      final int index = position;
      ImageUtils.doLoadImageUrl(itemHolder.coverImage, books.get(position).BigCover);
      // The listener is replaced on each bind and captures both the raw adapter position i, used
      // for scrolling and for the selectedPosition check, and the list index, used to open the
      // book.
      itemHolder.coverImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          //点击居中的图片才打开书籍详情，否则先滚动到该图片
          if (selectedPosition != i) {
            recyclerView.smoothScrollToPosition(i);
          } else {
            adapter.openBookInfo(adapter.books.get(index));
          }
        }
      });
    }

    public void openBookInfo(Entity.BookcityBook book) {
      // Opens the book's InfoUrl in the web container activity with the extras it reads; context
      // is cast to Activity for the slide-in transition, so this view must be created with an
      // Activity context.
      Intent intent=new Intent();
      intent.setClass(context, WebEmptyContainerActivity.class);
      intent.putExtra("web_activity_url", book.InfoUrl);
      intent.putExtra("use_txt_close", true);
      intent.putExtra("web_is_set_title", true);
      intent.putExtra("refreshEnable", true);
      context.startActivity(intent);
      ActivityTransition.slideInActivity((Activity) context);
    }

    /**
     * Because the count is Integer.MAX_VALUE, adapter positions are not list indices; every lookup
     * has to go through modulo books.size().
     */
    @Override
    public int getItemCount() {
      //无限循环滚动；没有书籍时不显示条目
      return books.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
      private ImageView coverImage;

      private ItemHolder(View view) {
        super(view);
        coverImage = view.findViewById(R.id.book_city_gallery_item_img);
      }
    }

  }
}
