/*
 * A LinearLayout that inflates bookcity_sub and, on render, fills its container with one inflated
 * item for each header entry after the first. Each item shows text, an image, or both, depending
 * on its type. setData supplies the entries and the background settings, then render rebuilds the
 * container from scratch. Each item carries its header as a tag, and its click goes to this view's
 * onClick, which forwards it to the listener given to setOnClick.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.Logger;

import java.util.ArrayList;

public class HeaderSubView extends LinearLayout implements View.OnClickListener {
    private static final Logger.LogConfig LOGGER = new Logger.LogConfig() {
        @Override
        public String tag() {
            return HeaderSubView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Starts empty, so a render before setData hides the root and adds no items.
     */
    private ArrayList<Entity.BookCitySubHeader> headers = new ArrayList<>(); //主类
    private String bgColor; //主类背景颜色
    private float bgAlpha;  //背景颜色透明度

    private LinearLayout rootLayout;
    private LinearLayout containerLayout;       //子类的容器

    /**
     * While this is null, item clicks are ignored.
     */
    private OnClickListener itemClickListener;
    private Context context;


    public HeaderSubView(Context context) {
        this(context, null);
    }

    public HeaderSubView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderSubView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.bookcity_sub, this, true);
        rootLayout = (LinearLayout) findViewById(R.id.sub_root);
        containerLayout = (LinearLayout) findViewById(R.id.sub_container);
    }

    /**
     * A null list keeps the previous entries, but bgColor and bgAlpha are always replaced.
     */
    public void setData(ArrayList<Entity.BookCitySubHeader> headers, String bgColor, float bgAlpha) {
        if (null != headers) {
            this.headers = headers;
        }
        this.bgColor = bgColor;
        this.bgAlpha = bgAlpha;
    }


    @Override
    public void onClick(View v) {
        if (null != itemClickListener) {
            itemClickListener.onClick(v);
        }
    }

    public void render() {
        // Entry 0 is the main category, so fewer than two entries means nothing to show. The rest
        // of render still runs.
        if (headers.size() < 2) {
            rootLayout.setVisibility(GONE);
        } else {
            rootLayout.setVisibility(VISIBLE);
        }

        //主类背景 颜色和透明度设置
        if (!TextUtils.isEmpty(bgColor)) {
            // Padding and corner radius are raw pixel values, not density-scaled.
            containerLayout.setPadding(30, 0, 30, 0);
            GradientDrawable myBg = new GradientDrawable();
            int alpha;
            // bgAlpha is scaled from the 0..1 range to 0..255: 0.3 gives ceil(76.5) = 77.
            alpha = (int) Math.ceil(255 * bgAlpha);//取整数
            myBg.setAlpha(alpha); //透明度
            // An unparsable colour string makes parseColor throw, and that exception leaves
            // render.
            myBg.setColor(Color.parseColor(bgColor)); //背景颜色
            myBg.setCornerRadius(45); //角度
            containerLayout.setBackgroundDrawable(myBg);
        } else {
            containerLayout.setPadding(0, 0, 0, 0);
            // Resource 0 clears any rounded background left by an earlier render.
            containerLayout.setBackgroundResource(0);
        }

        // cleaning up the previous inside sub views.
        containerLayout.removeAllViews();
        //添加子类内容
        Entity.BookCitySubHeader header;

        //第一个为主类，所以从第二个开始
        for (int i = 1; i < headers.size(); i++) {
            header = headers.get(i);

            //add each all views
            View convertView;
            // This local shadows the rootLayout field and refers to the item's own frame.
            FrameLayout rootLayout;
            ImageView textImage;
            LinearLayout txtLayout;
            TextView textView;
            ImageView subImg;
            LinearLayout imageLayout;
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.bookcity_sub_item, null);
            rootLayout = (FrameLayout) convertView.findViewById(R.id.sub_item_root);
            txtLayout = (LinearLayout) convertView.findViewById(R.id.sub_txt_layout);
            textImage = (ImageView) convertView.findViewById(R.id.sub_txt_img);
            textView = (TextView) convertView.findViewById(R.id.sub_txt_text);
            subImg = (ImageView) convertView.findViewById(R.id.sub_img);
            imageLayout = (LinearLayout) convertView.findViewById(R.id.sub_img_layout);

            // The tag lets the click listener read which header was tapped.
            rootLayout.setTag(header);
            rootLayout.setOnClickListener(this);

            // Type 0 entries are skipped after inflation, and their view is never added.
            if (header.type == 0) {
                continue;
            }
            // text || textImage
            if (header.type == 2 || header.type == 5) {
                txtLayout.setVisibility(VISIBLE);
                textImage.setVisibility(GONE);
                textView.setVisibility(VISIBLE);
                imageLayout.setVisibility(GONE);
                textView.setText(header.content);
            }
            // image || imageText
            else if (header.type == 1 || header.type == 4) {
                txtLayout.setVisibility(GONE);
                imageLayout.setVisibility(VISIBLE);
                ImageLoader.getInstance().displayImage(header.imageUrl, subImg);
            }
            // textImage
            else if (header.type == 3 || header.type == 6) {
                txtLayout.setVisibility(VISIBLE);
                textImage.setVisibility(VISIBLE);
                textView.setVisibility(VISIBLE);
                imageLayout.setVisibility(GONE);
                textView.setText(header.content);
                ImageLoader.getInstance().displayImage(header.imageUrl, textImage);
            }
            // Types outside 0 to 6 fall through every branch and are still added with the layout's
            // default visibilities.
            containerLayout.addView(convertView);
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns item clicks off.
     */
    public void setOnClick(OnClickListener listener) {
        itemClickListener = listener;
    }
}
