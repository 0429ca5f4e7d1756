/*
 * Previews theme images in a dialog whose ViewPager pages have one dot indicator each, under a
 * title, and the constructor shows it at once. The constructor picks the image source from its
 * source argument: 0 uses drawableIds, and any other value splits the comma-separated url string
 * into urls, or sets sourceType to -1 with a toast when url is empty. Because these fields are set
 * before show(), onCreate finds them ready: it sizes the pager to half the screen, attaches
 * MyPagerAdapter and builds the indicators. The adapter calls createPage for each position, which
 * reads the same fields. Page changes move the enabled dot through the shared currentPosition.
 */
package com.nornenex.theme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.view.autolayout.BaseDialog;

import java.util.ArrayList;

public class SkinDisplayDialog extends BaseDialog {
    private Context context;

    private ViewPager viewPager;
    private LinearLayout closeButton;
    private TextView nameView;
    private LinearLayout indicatorLayout;

    /**
     * Holds the page's ImageView; createPage stores it as the page view's tag.
     */
    class PageHolder {
        ImageView image;
    }


    /**
     * Builds pages on demand through createPage and removes them when the pager drops them; the
     * page View itself is the key object, so isViewFromObject is an identity check.
     */
    public class MyPagerAdapter extends PagerAdapter {

        private final ViewPager pager;

        public MyPagerAdapter(ViewPager pager) {
            this.pager = pager;
        }

        @Override
        public int getCount() {
            // Page count follows sourceType: 0 gives drawableIds.length, -1 gives no pages, and
            // any other value gives the number of split URLs, e.g. "a,b,c" gives 3.
            return sourceType == 0 ? drawableIds.length : (sourceType == -1 ? 0 : urls.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = createPage(position);

            container.addView(page);
            return page;
        }

    }


    private String title;
    private int currentPosition = 0;

    private MyPagerAdapter adapter;
    private int pageWidth;
    private int pageHeight;
    private int coverMarginTop;

    private ImageView[] indicators;

    /**
     * Any value other than 0 or -1, including other negatives, is treated as a URL list.
     */
    private int sourceType = 0; // 0 存储在apk中图片； -1表示异常  大于0 服务器的URL List
    private ArrayList<String> urls = new ArrayList<String>();

    /**
     * Its length, two, sets the page and indicator count when sourceType is 0.
     */
    private int[] drawableIds = {0, 0};

    public SkinDisplayDialog(Context context, String url , int source , String title) {
        super(context);
        this.context = context;
        setCanceledOnTouchOutside(true);

        this.sourceType = source;
        this.title = title;

        // For any non-zero source, pieces are kept as split, so "a.png,,b.png" gives three entries
        // including an empty one, while String.split drops trailing empty pieces such as the one
        // after "a.png,".
        if (source != 0) { // 服务器图片
            if (TextUtils.isEmpty(url)) {
                sourceType = -1;
                ToastUtil.show("没有主题展示");
            } else {
                if (this.urls != null) {
                    this.urls.clear();
                } else {
                    this.urls = new ArrayList<String>();
                }
                String[] images = url.split(",");

                for (int i = 0; i < images.length; i++) {
                    this.urls.add(images[i]);
                }
            }
        }

        // Shown only when the context is an Activity that is not finishing; the cast throws for
        // any other Context, and that or a failing show() is caught and the dialog dismissed.
        try {
            if (context != null && !((Activity) context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            dismiss();
            e.printStackTrace();
        }
    }

    @Override
    protected View createContentView() {
        return View.inflate(context , R.layout.skin_display, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
        closeButton = (LinearLayout) findViewById(R.id.display_close);
        nameView = (TextView) findViewById(R.id.display_name);
        indicatorLayout = (LinearLayout) findViewById(R.id.dis_indicator_layout);

        // Reused below as the gap to the right of each indicator dot.
        coverMarginTop = context.getResources().getDimensionPixelSize(R.dimen.book_cover_layout_margin_top);
        int marginWidth = context.getResources().getDimensionPixelSize(R.dimen.skin_viewpager_margin);
        int screenWidth = NetworkUtil.getScreenWidth();
        int screenHeight = NetworkUtil.getScreenHeight();

        // The pager is half the screen each way, e.g. a 1080x1920 screen gives a 540x960 pager.
        pageWidth = (int) (screenWidth * 1.0f / 2);
        pageHeight = (int) (screenHeight * 1.0 / 2);

        viewPager.measure(0, 0);
        // Existing params are reused with width and height overwritten; the cast requires the
        // pager's params to be LinearLayout.LayoutParams.
        LinearLayout.LayoutParams coverLayoutParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        if (null == coverLayoutParams) {
            coverLayoutParams = new LinearLayout.LayoutParams(pageWidth, pageHeight);
        } else {
            coverLayoutParams.width = pageWidth;
            coverLayoutParams.height = pageHeight;
        }


        viewPager.setPageMargin(marginWidth);

        viewPager.setLayoutParams(coverLayoutParams);

        adapter = new MyPagerAdapter(viewPager);
        viewPager.setAdapter(adapter);
        // currentPosition starts at 0, so the first page shows and buildIndicators enables its
        // dot.
        viewPager.setCurrentItem(currentPosition);

        // The indicator count uses the same cases as getCount, so each page position has a dot.
        if (sourceType == 0) {

            buildIndicators(drawableIds.length);
        } else if (sourceType == -1) {

            buildIndicators(0);
        } else {
            buildIndicators(this.urls.size());
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int currentPage) {

                // indicators has one entry per page, so both the old and new index are in range;
                // only the selected dot stays enabled.
                int oldPosition = currentPosition;
                currentPosition = currentPage;
                indicators[oldPosition].setEnabled(false);
                indicators[currentPosition].setEnabled(true);
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        nameView.setText(title);
    }

    /**
     * Inflates a fresh page on each call and sizes its image to pageWidth wide and full height. It
     * fills the image from drawableIds when sourceType is 0, or loads the URL at that position
     * through ImageUtils otherwise. With sourceType -1, getCount is 0, so no page is requested.
     */
    private View createPage(int position) {


        PageHolder holder = new PageHolder();

        View view = this.getLayoutInflater().inflate(R.layout.skin_viewpager_item, null);
        holder.image = (ImageView) view.findViewById(R.id.image);

        LinearLayout.LayoutParams coverLayoutParams = (LinearLayout.LayoutParams) holder.image.getLayoutParams();

        if (coverLayoutParams == null) {
            coverLayoutParams = new LinearLayout.LayoutParams(pageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            coverLayoutParams.width = pageWidth;
            coverLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;

        }

        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.image.setLayoutParams(coverLayoutParams);

        if (sourceType == 0) {
            holder.image.setImageResource(drawableIds[position]);
        } else {
            String cover = this.urls.get(position);
            ImageUtils.doLoadImageUrl(holder.image, cover);
        }

        view.setTag(holder);

        return view;
    }


    /**
     * Rebuilds the dot row from scratch: every dot starts disabled, all but the last get a right
     * margin of coverMarginTop, and the dot at currentPosition is enabled if it exists; with count
     * 0 the row is just cleared.
     */
    private void buildIndicators(int count) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, 0, coverMarginTop, 0);
        indicators = new ImageView[count];
        indicatorLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(context);
            if (i < count - 1) {
                imageView.setLayoutParams(params);
            }

            imageView.setBackgroundResource(R.drawable.indicator);
            imageView.setEnabled(false);
            imageView.setTag(i);
            indicators[i] = imageView;
            indicatorLayout.addView(imageView);
        }
        if (currentPosition < count) {
            indicators[currentPosition].setEnabled(true);
        }
    }
}
