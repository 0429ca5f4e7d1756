package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityMoreActivity;
import com.nornenex.bookcity.XXSYWebContainerActivity;

/**
 * Section title ("title-view"): the cell's "Title" with a "more" link on the right. The link opens
 * the cell's InfoUrl or Href in a web page titled with the section's title; a title without a link
 * of its own opens the book city's "more" page.
 */
public class HeadView extends CellBaseView implements View.OnClickListener {
    private TextView titleText;
    private TextView moreText;
    private BaseCell cell;

    public HeadView(Context context) {
        super(context);
        initViews();
    }

    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bookcity_title, this);
        titleText = (TextView) findViewById(R.id.head_title);
        moreText = (TextView) findViewById(R.id.head_more);
        moreText.setOnClickListener(this);
    }

    @Override
    public void cellInited(BaseCell cell) {
    }

    @Override
    public void postBindView(BaseCell cell) {
        // Kept for the "more" link, since the view is reused for other title cells.
        this.cell = cell;
        titleText.setText(cell.optStringParam("Title"));
    }

    @Override
    public void onClick(View v) {
        if (cell == null) {
            return;
        }
        Context context = getContext();
        String url = cell.optStringParam("InfoUrl");
        if (TextUtils.isEmpty(url)) {
            url = cell.optStringParam("Href");
        }
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, XXSYWebContainerActivity.class);
            intent.putExtra("web_activity_url", url);
            intent.putExtra("web_title", cell.optStringParam("Title"));
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(context, BookCityMoreActivity.class));
        }
        if (context instanceof Activity) {
            ActivityTransition.slideInFromRight((Activity) context);
        }
    }
}
