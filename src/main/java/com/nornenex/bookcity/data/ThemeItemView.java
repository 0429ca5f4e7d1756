/*
 * Shows a themed shelf of books inside a Tangram cell. Each bind turns the "Books" array into
 * BookcityBook entries and hands them, with the theme's title and intro, to the ThemeView in its
 * layout. The view passes itself to ThemeView as the click listener. A book tap comes back through
 * onBookClick with a position, which is looked up in ThemeView's book list and opened at that
 * book's InfoUrl in the web container activity.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookcity.ThemeView;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.ActivityTransition;

import java.util.ArrayList;

import org.json.JSONArray;

public class ThemeItemView extends CellBaseView implements  ThemeView.OnBookClickListener {
    private ThemeView themeView;
    public ThemeItemView(Context context) {
        super(context);
        initViews();
    }
    public ThemeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public ThemeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    private void initViews() {
        inflate(getContext(), R.layout.theme_layout, this);
        themeView = (ThemeView)this.findViewById(R.id.theme_layout);
    }
    @Override
    public void postBindView(BaseCell cell) {
        String themeTitle = cell.optStringParam("Title");
        String themeIntro = cell.optStringParam("Intro");
        JSONArray booksJsonArr = cell.optJsonArrayParam("Books");

        ArrayList<Entity.BookcityBook> books = new ArrayList<Entity.BookcityBook>();
        // Unlike the parse in TabView, ClassName and Intro are not copied into each book here.
        for (int cnt = 0; cnt<booksJsonArr.length(); cnt++) {
            Entity.BookcityBook book = new Entity.BookcityBook();
            book.AuthorName = booksJsonArr.optJSONObject(cnt).optString("AuthorName");
            book.ClassId = booksJsonArr.optJSONObject(cnt).optInt("ClassId");
            book.Title = booksJsonArr.optJSONObject(cnt).optString("Title");
            book.BigCover = booksJsonArr.optJSONObject(cnt).optString("BigCover");
            book.MarkUrl = booksJsonArr.optJSONObject(cnt).optString("MarkUrl");
            book.ClassColor = booksJsonArr.optJSONObject(cnt).optString("ClassColor");
            book.InfoUrl = booksJsonArr.optJSONObject(cnt).optString("InfoUrl");

            books.add(book);
        }
        // Passing this as the listener routes book taps back to onBookClick below.
        themeView.setData(books,themeTitle,themeIntro,this);
    }

    @Override
    public void onBookClick(View view, int position) {
        // position indexes the list returned by themeView.getBooks(), so it must lie within that
        // list's bounds.
        Entity.BookcityBook book = themeView.getBooks().get(position);
        Intent intent = new Intent();
        intent.setClass(this.getContext(), WebEmptyContainerActivity.class);
        intent.putExtra("web_activity_url", book.InfoUrl);
        intent.putExtra("use_txt_close", true);
        intent.putExtra("web_is_set_title", true);
        intent.putExtra("refreshEnable", true);
        this.getContext().startActivity(intent);
        // Plays the opening transition; the cast requires the view's context to be an Activity.
        ActivityTransition.finishWithAnimation((Activity) this.getContext());
    }

    /**
     * No init work is needed, because the data and listener are handed over on each bind.
     */
    @Override
    public void cellInited(BaseCell cell) {}
}
