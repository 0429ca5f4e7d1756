/*
 * Shows an author recommendation card inside a Tangram layout. initViews inflates the layout once,
 * fixes the card width and makes this view the click listener of seven text and image children.
 * postBindView copies a cell's string params into those children and stores the talk, author and
 * book URLs as view tags. onClick later reads the tapped child's tag and opens
 * XXSYBookDetailActivity with it, so the tags are the only state binding and clicking share.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.view.autolayout.RoundImageView;
import com.nornenex.view.autolayout.ShadowContainer;

public class AuthorView extends CellBaseView implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private TextView authorNameText;
    private RoundImageView authorImage;
    private TextView authorRecommendText;
    private TextView bookNameText;
    private ImageView bookCoverImage;
    private TextView bookIntroText;
    private ImageView talkImage;
    private TextView talkText;

    public AuthorView(Context context) {
        super(context);
        initViews();
    }

    public AuthorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AuthorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor calls this after super, so the child fields are set for the view's whole
     * life; author_view must contain each id looked up here, or the listener calls below throw.
     */
    private void initViews() {
        inflate(getContext(), R.layout.author_view, this);

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        ShadowContainer.LayoutParams rootLayoutParams = new ShadowContainer.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer arithmetic multiplies before dividing: a 1080 px screen gives 1080 * 4 = 4320,
        // then / 5 = 864 px of width, while height stays WRAP_CONTENT.
        rootLayoutParams.width = NetworkUtil.getScreenWidth() * 4 / 5;
        rootLayout.setLayoutParams(rootLayoutParams);

        authorNameText = (TextView) findViewById(R.id.author_name);
        authorRecommendText = (TextView) findViewById(R.id.author_recommend);
        authorImage = (RoundImageView) findViewById(R.id.author_img);
        bookNameText = (TextView) findViewById(R.id.book_name);
        bookIntroText = (TextView) findViewById(R.id.book_intro);
        bookCoverImage = (ImageView) findViewById(R.id.book_cover);
        talkImage = (ImageView) findViewById(R.id.author_talk_img);
        talkText = (TextView) findViewById(R.id.author_talk_txt);


        // One listener serves all seven children and onClick tells them apart by id, so a child
        // added here needs a matching case there.
        talkImage.setOnClickListener(this);
        talkText.setOnClickListener(this);
        authorNameText.setOnClickListener(this);
        authorRecommendText.setOnClickListener(this);
        bookNameText.setOnClickListener(this);
        bookIntroText.setOnClickListener(this);
        bookCoverImage.setOnClickListener(this);
    }
    /**
     * Nothing is prepared at cell init; all content and URLs arrive in postBindView.
     */
    @Override
    public void cellInited(BaseCell cell) {

    }
    @Override
    public void postBindView(BaseCell cell) {
        authorNameText.setText(cell.optStringParam("AuthorName"));
        authorRecommendText.setText(cell.optStringParam("AuthorRecommend"));
        bookNameText.setText(cell.optStringParam("BookName"));
        bookIntroText.setText(cell.optStringParam("BookIntro"));
        String bookCoverUrl = cell.optStringParam("BookCoverUrl");
        String authorImgUrl = cell.optStringParam("AuthorImgUrl");
        ImageUtils.doLoadImageUrl(authorImage, authorImgUrl);
        ImageUtils.doLoadImageUrl(bookCoverImage, bookCoverUrl);
        String talkUrl = cell.optStringParam("TalkUrl");
        String authorUrl = cell.optStringParam("AuthorUrl");
        String bookUrl = cell.optStringParam("BookUrl");
        // The view is reused across cells, so visibility is set both ways on every bind. GONE also
        // frees the talk entry's layout space, and its two children can only be tapped while
        // TalkUrl is non-empty.
        if(TextUtils.isEmpty(talkUrl)) {
            talkImage.setVisibility(GONE);
            talkText.setVisibility(GONE);
        }else {
            talkImage.setVisibility(VISIBLE);
            talkText.setVisibility(VISIBLE);
        }
        // Each tag pairs a child with the URL its click opens: talk children get TalkUrl, author
        // name and recommendation get AuthorUrl, and book name, intro and cover get BookUrl. The
        // author image has no tag and no listener.
        talkImage.setTag(talkUrl);
        talkText.setTag(talkUrl);
        authorNameText.setTag(authorUrl);
        authorRecommendText.setTag(authorUrl);
        bookNameText.setTag(bookUrl);
        bookIntroText.setTag(bookUrl);
        bookCoverImage.setTag(bookUrl);
    }

    @Override
    public void onClick(View v) {
        // The three branches build the same intent and differ only in which tag supplies
        // web_activity_url; any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.author_talk_img:
            case R.id.author_talk_txt:
                String talkUrl = (String)v.getTag();
                Intent i = new Intent(getContext(), XXSYBookDetailActivity.class);
                i.putExtra("web_activity_url", talkUrl);
                i.putExtra("use_txt_close",true);
                getContext().startActivity(i);
                // The cast needs the view to live in an Activity context; any other context type
                // throws ClassCastException here after the activity has already been started.
                ActivityTransition.exitTransition((Activity)getContext());
                break;
            case R.id.author_name:
            case R.id.author_recommend:
                String authorUrl = (String)v.getTag();
                i = new Intent(getContext(), XXSYBookDetailActivity.class);
                i.putExtra("web_activity_url", authorUrl);
                i.putExtra("use_txt_close", true);
                getContext().startActivity(i);
                ActivityTransition.exitTransition((Activity)getContext());
                break;
            case R.id.book_name:
            case R.id.book_intro:
            case R.id.book_cover:
                String bookUrl = (String)v.getTag();
                i = new Intent(getContext(), XXSYBookDetailActivity.class);
                i.putExtra("web_activity_url", bookUrl);
                i.putExtra("use_txt_close", true);
                getContext().startActivity(i);
                ActivityTransition.exitTransition((Activity)getContext());
                break;
        }
    }
}
