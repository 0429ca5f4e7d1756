/*
 * Renders a topic block from a Tangram cell: a header image, a title and a topic name, plus two
 * sub-entries for an interview and a video. The interview is filled from parameters ending in "1"
 * and the video from those ending in "2". Each sub-entry opens its own URL, Href1 or Href2, in the
 * web container activity. Taps elsewhere on the block go to the cell, which is set as this view's
 * click listener in both cellInited and postBindView.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.ActivityTransition;

public class TopicView extends CellBaseView {
    private TextView titleText;
    private TextView topicName;
    private ImageView topicImage;
    private TextView interviewTitle;
    private TextView interviewAuthor;
    private TextView interviewTheme;
    private TextView videoTitle;
    private TextView videoName;
    private TextView videoTheme;
    public TopicView(Context context) {
        super(context);
        initViews();
    }
    public TopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public TopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    private void initViews() {
        inflate(getContext(), R.layout.bookcity_topic, this);
        titleText = (TextView) findViewById(R.id.title);
        topicName = (TextView) findViewById(R.id.topic);
        topicImage = (ImageView) findViewById(R.id.topic_img);
        interviewTitle = (TextView) findViewById(R.id.interview_title);
        interviewAuthor = (TextView) findViewById(R.id.interview_author);
        interviewTheme = (TextView) findViewById(R.id.interview_theme);
        videoTitle = (TextView) findViewById(R.id.vedio_title);
        videoName = (TextView) findViewById(R.id.vedio_name);
        videoTheme = (TextView) findViewById(R.id.vedio_theme);
    }
    @Override
    public void cellInited(BaseCell cell) {
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        String image = cell.optStringParam("Src");
        // Both links are read once per bind and captured as finals by the listeners below, so each
        // tap uses the URLs of the most recent bind.
        final String interviewHref = cell.optStringParam("Href1");
        final String videoHref =  cell.optStringParam("Href2");
        ImageUtils.doLoadImageUrl(topicImage, image);
        titleText.setText(cell.optStringParam("Title"));
        topicName.setText(cell.optStringParam("TopicName"));
        // The labels map across rather than by name: interviewTitle shows TopicName1 and
        // interviewAuthor shows Title1. The video row follows the same pattern with the "2"
        // suffix.
        interviewTitle.setText(cell.optStringParam("TopicName1"));
        interviewAuthor.setText(cell.optStringParam("Title1"));
        interviewTheme.setText(cell.optStringParam("Intro1"));
        videoTitle.setText(cell.optStringParam("TopicName2"));
        videoName.setText(cell.optStringParam("Title2"));
        videoTheme.setText(cell.optStringParam("Intro2"));
        // Outer reference for the anonymous listeners, where this refers to the listener itself.
        final TopicView topicView =  this;
        // Opens the interview URL in the web container with the opening transition; the cast
        // requires an Activity context.
        this.findViewById(R.id.interview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(topicView.getContext(), WebEmptyContainerActivity.class);
                intent.putExtra("web_activity_url", interviewHref);
                intent.putExtra("use_txt_close", true);
                intent.putExtra("web_is_set_title", true);
                intent.putExtra("refreshEnable", true);
                topicView.getContext().startActivity(intent);
                ActivityTransition.finishWithAnimation((Activity) topicView.getContext());
            }
        });
        // Same launch as the interview entry, but with Href2. These clickable children consume
        // their taps, so a tap on either never reaches the cell set as this view's listener.
        this.findViewById(R.id.vedio).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(topicView.getContext(), WebEmptyContainerActivity.class);
                intent.putExtra("web_activity_url", videoHref);
                intent.putExtra("use_txt_close", true);
                intent.putExtra("web_is_set_title", true);
                intent.putExtra("refreshEnable", true);
                topicView.getContext().startActivity(intent);
                ActivityTransition.finishWithAnimation((Activity) topicView.getContext());
            }
        });
        // Set again on each bind so taps on the rest of the block go to the cell currently bound.
        setOnClickListener(cell);
    }
}
