/*
 * Turns a Tangram cell's "pages" array into a tabbed pager of book lists. Each bind parses the
 * pages into TabPage objects, each holding a title, href, tip and its BookcityBook entries. It
 * then builds one BookTabPageView per page and hands their views to a fixed-list PagerAdapter.
 * Finally it links the TabLayout to the ViewPager and sets each tab's caption from its page title.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TabView extends CellBaseView {
    /**
     * Parsed pages of the latest bind. The list is cleared at the start of each bind so pages from
     * earlier binds never pile up.
     */
    private List<TabPage> tabPages = new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * The constructor's context is kept for creating BookTabPageView instances during binds.
     */
    private Context context;
    public  TabView(Context context) {
        super(context);
        initViews(context);
    }
    public  TabView(Context context,AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public  TabView(Context context,AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        initViews(context);
    }
    private void initViews(Context context) {
        inflate(context, R.layout.book_city_tab_view, this);
        this.context=context;
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);
    }
    @Override
    public  void postBindView(BaseCell cell){
        tabPages.clear();
        // Pages are parsed in JSON array order, so tab i always shows page i.
        JSONArray pagesJsonArr = cell.optJsonArrayParam("pages");
        for(int pageCnt=0; pageCnt<pagesJsonArr.length(); pageCnt++){
            TabPage tabPage =  new TabPage();
            tabPage.title = pagesJsonArr.optJSONObject(pageCnt).optString("Title");
            tabPage.href = pagesJsonArr.optJSONObject(pageCnt).optString("Href");
            tabPage.tip = pagesJsonArr.optJSONObject(pageCnt).optString("tip");
            JSONArray  booksJsonArr = pagesJsonArr.optJSONObject(pageCnt).optJSONArray("Books");
            for(int bookCnt=0; bookCnt<booksJsonArr.length(); bookCnt++){
                Entity.BookcityBook book = new Entity.BookcityBook();
                book.AuthorName = booksJsonArr.optJSONObject(bookCnt).optString("AuthorName");
                // optInt yields 0 when ClassId is missing or not numeric. The optString calls
                // yield an empty string when a key is absent.
                book.ClassId = booksJsonArr.optJSONObject(bookCnt).optInt("ClassId");
                book.ClassName = booksJsonArr.optJSONObject(bookCnt).optString("ClassName");
                book.Title = booksJsonArr.optJSONObject(bookCnt).optString("Title");
                book.BigCover = booksJsonArr.optJSONObject(bookCnt).optString("BigCover");
                book.MarkUrl = booksJsonArr.optJSONObject(bookCnt).optString("MarkUrl");
                book.ClassColor = booksJsonArr.optJSONObject(bookCnt).optString("ClassColor");
                book.Intro = booksJsonArr.optJSONObject(bookCnt).optString("Intro");
                book.InfoUrl = booksJsonArr.optJSONObject(bookCnt).optString("InfoUrl");
                tabPage.books.add(book);
            }
            tabPages.add(tabPage);
        }
        final List<View> views=new ArrayList<>();
        for (int cnt = 0; cnt<tabPages.size(); cnt++) {
            tabLayout.addTab(tabLayout.newTab());
			// One page view is built per parsed page, in the same order as tabPages, so adapter
			// position i matches page i.
			views.add(new BookTabPageView(context, tabPages.get(cnt)).getRootView());
        }
        PagerAdapter pagerAdapter = new MyPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager rebuilds the tab list from the adapter's page count. With autoRefresh
        // false, later adapter changes do not repopulate the tabs, so each bind installs a fresh
        // adapter instead.
        tabLayout.setupWithViewPager(viewPager,false);
        for (int cnt = 0; cnt < tabPages.size(); cnt++) {
            // Captions are applied after setup because the rebuilt tabs take their text from
            // getPageTitle. This adapter does not override getPageTitle, and it returns null by
            // default.
            tabLayout.getTabAt(cnt).setText(tabPages.get(cnt).title);
        }
    }

    @Override
    public void cellInited(BaseCell cell) {}

    /**
     * Plain holder for one tab's parsed data. It is a non-static inner class, so creating one
     * needs a TabView instance.
     */
    public  class  TabPage{
        public List<Entity.BookcityBook> books = new ArrayList<>();
        public String title;
        public String href;
        public String tip;
    }
    /**
     * Serves a fixed list of prebuilt views. instantiateItem attaches the view for a position and
     * returns that same view as the page key, and destroyItem detaches it. isViewFromObject
     * compares by identity, which works because key and view are one object.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private List<View> views = new ArrayList<>();
        private MyPagerAdapter(List<View> views){
            this.views = views;
        }
        @Override
        public int getCount() {
            return views.size();
        }

        public View getViewAt(int position) {
            return views.get(position);
        }
        @NonNull
        public  View instantiateView(@NonNull ViewGroup container, int position){
            container.addView(views.get(position));
            return views.get(position);
        }
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position){
            return instantiateView(container, position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup parent, int position, @NonNull Object view){
            // Removing by position gives the same view as the passed object, since the key is the
            // view itself.
            parent.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(@NonNull View view,@NonNull Object object){
            return (view == object);
        }

    }
}
