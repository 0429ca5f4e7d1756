/*
 * Builds one page of a book tab without being a View itself: the constructor takes a tab page,
 * inflates book_city_tab_page and hands it out through getRootView. The page's first book fills a
 * large header and is then removed from the list and kept as headBook. The rest feed a horizontal
 * RecyclerView through the inner adapter. Header text, item covers and the optional channel link
 * all open WebEmptyContainerActivity with a URL, and each casts the context to Activity.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookcity.BookCityDimens;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.NetworkUtil;
import com.nornenex.view.autolayout.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class BookTabPageView {
    /**
     * Assigned from tabPage.books, so this is the tab page's own list, and the removal in
     * initViews also shortens it.
     */
    private List<Entity.BookcityBook> books = new ArrayList<>();
    private View rootView;
    private Context context;
    private TextView nameText;
    private TextView introText;
    private TextView authorText;
    private TextView typeText;
    private ImageView coverImage;
    private ImageView finishedImage;
    private RecyclerView recyclerView;
    private Entity.BookcityBook headBook;
    private String channelLabel;
    private String channelUrl;
    private TextView goToChannelText;

    /**
     * tabPage.books must hold at least one book, since initViews reads and removes index 0 and
     * throws IndexOutOfBoundsException otherwise. Fields are set before initViews because it reads
     * them.
     */
    public BookTabPageView(Context context,  TabView.TabPage tabPage) {
        this.context = context;
        books = tabPage.books;
        channelUrl = tabPage.href;
        channelLabel = tabPage.tip;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.book_city_tab_page,null);

        nameText = (TextView) rootView.findViewById(R.id.book_name);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getBannerHeight());
        introText = (TextView) rootView.findViewById(R.id.book_intro);
        introText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getIconSize());
        authorText = (TextView) rootView.findViewById(R.id.book_author);
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getTitleSize());
        typeText = (TextView) rootView.findViewById(R.id.book_type);
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BookCityDimens.getLineHeight());
        coverImage = (ImageView) rootView.findViewById(R.id.book_cover);
        finishedImage = (ImageView) rootView.findViewById(R.id.book_finished);
        goToChannelText = (TextView) rootView.findViewById(R.id.book_city_tab_page_go_to_channel_tv);
        // An empty tip hides the channel link, so no click can fire without a label.
        if(TextUtils.isEmpty(channelLabel)) {
            goToChannelText.setVisibility(View.GONE);
        }else {
            goToChannelText.setVisibility(View.VISIBLE);
            goToChannelText.setText(channelLabel);
            goToChannelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras are the same as in openBook; only the URL differs.
                    Intent i = new Intent();
                    i.setClass(context, WebEmptyContainerActivity.class);
                    i.putExtra("web_activity_url", channelUrl);
                    i.putExtra("use_txt_close", true);
                    i.putExtra("web_is_set_title", true);
                    i.putExtra("refreshEnable", true);
                    context.startActivity(i);
                    ActivityTransition.exitTransition((Activity)context);
                }
            });
        }
        authorText.setText(books.get(0).AuthorName);
        nameText.setText(books.get(0).Title);
        introText.setText(books.get(0).Intro);
        typeText.setText(books.get(0).ClassName);
        // ClassColor must parse as a color, or parseColor throws IllegalArgumentException.
        typeText.setTextColor(Color.parseColor(books.get(0).ClassColor));
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.height = BookCityDimens.getCoverWidth();
        rootView.findViewById(R.id.book_text_layout).setLayoutParams(textLayoutParams);
        // headBook is read when the header is tapped, not now; it is assigned by the removal below
        // before the constructor returns.
        rootView.findViewById(R.id.book_text_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook(headBook);
            }
        });
        String markUrl = books.get(0).MarkUrl;
        if (!TextUtils.isEmpty(markUrl)) {
            finishedImage.setVisibility(View.VISIBLE);
            ImageUtils.doLoadImageUrl(finishedImage, markUrl);
        } else {
            finishedImage.setVisibility(View.GONE);
        }

        ImageUtils.doLoadImageUrl(coverImage, books.get(0).BigCover);
        // After this removal, adapter position 0 is the tab page's second book, and the header
        // book does not appear again in the list.
        headBook = books.remove(0);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.book_city_tab_page_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        RecommendBookAdapter adapter = new RecommendBookAdapter();
        recyclerView.setAdapter(adapter);
        // The space left after four margins and 30 dp is split three ways. Example: a 1080 px
        // screen with 30 px margins and 30 dp = 90 px at 3x density gives (1080 - 120 - 90) / 3 =
        // 290 px, passed with 0 to SpaceItemDecoration.
        int dis = (NetworkUtil.getScreenWidth() - BookCityDimens.getMarginSize() * 4 - DensityUtil.dpToPx(30.0F))/3;
        recyclerView.addItemDecoration(new SpaceItemDecoration(dis,0));

    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Returns without launching when book is null; otherwise it opens the book's InfoUrl, and a
     * non-Activity context throws ClassCastException at the transition call.
     */
    public void openBook(Entity.BookcityBook book) {
        if(book == null) {
            return;
        }
        Intent i = new Intent();
        i.setClass(context, WebEmptyContainerActivity.class);
        i.putExtra("web_activity_url", book.InfoUrl);
        i.putExtra("use_txt_close", true);
        i.putExtra("web_is_set_title", true);
        i.putExtra("refreshEnable", true);
        context.startActivity(i);
        ActivityTransition.exitTransition((Activity)context);
    }

    /**
     * Raw adapter over the shared books list; getItemCount reads its current size each time it is
     * asked.
     */
    class RecommendBookAdapter extends RecyclerView.Adapter{

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemHolder only creates BookItemViewHolder; viewType is
            // ignored.
            bindItem((BookItemViewHolder)holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @NonNull
        public BookItemViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the item root's layout_ attributes from XML are not
            // applied.
            return new BookItemViewHolder(LayoutInflater.from(context).inflate(R.layout.bookcity_grid_item_v_extend, null));
        }
        public void bindItem(@NonNull BookItemViewHolder viewHolder, int position){
            // The book is captured final so each cover click opens the book bound at that moment;
            // a rebind sets a new listener in place of the old one.
            final Entity.BookcityBook book = books.get(position);
            viewHolder.nameText.setText(book.Title);
            viewHolder.authorText.setText(book.AuthorName);
            ImageUtils.doLoadImageUrl(viewHolder.coverImage, book.BigCover);
            viewHolder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBook(book);
                }
            });
            // Visibility is set both ways because holders are recycled across positions.
            if(!TextUtils.isEmpty(book.MarkUrl)){
                viewHolder.finishedImage.setVisibility(View.VISIBLE);
                ImageUtils.doLoadImageUrl(viewHolder.finishedImage, book.MarkUrl);
            }else{
                viewHolder.finishedImage.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return books.size();
        }
        class BookItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView authorText;
            ImageView coverImage;
            ImageView finishedImage;
            View divider;

            public BookItemViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.book_name);
                authorText = (TextView) itemView.findViewById(R.id.book_author);
                coverImage = (ImageView) itemView.findViewById(R.id.cover);
                finishedImage = (ImageView) itemView.findViewById(R.id.finished);
                divider = itemView.findViewById(R.id.divide);
            }
        }
    }
}
