/*
 * Builds a flipping notice ticker for a Tangram cell. Every bind reads the "Notices" JSON array,
 * inflates one item view per entry with its title and content, and adds the items to the
 * ViewFlipper in array order. Each item keeps its link and title in view tags, so one listener
 * shape can read them back from the clicked view and open the link in the web-page activity.
 * Auto-flipping is enabled only when there is more than one notice.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.nornenex.account.R;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.ActivityTransition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NoticeView extends CellBaseView {
    private ViewFlipper flipper;
    /**
     * Outer-instance reference that the anonymous click listeners use to reach this view's
     * context.
     */
    final NoticeView noticeView =  this;
    public NoticeView(Context context) {
        super(context);
        initViews();
    }
    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public NoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    private void initViews() {
        inflate(getContext(), R.layout.bookcity_notice, this);
        flipper = (ViewFlipper) findViewById(R.id.marquee_view);
    }
    @Override
    public void postBindView(BaseCell cell) {
        JSONArray noticeJsonArr1 = cell.optJsonArrayParam("Notices");

        List<String> mMarqueeArrayList1 = new ArrayList<String>();
        mMarqueeArrayList1.clear();
        // With zero or one notice there is nothing to rotate, so auto-start stays off. Three
        // notices enable it and one disables it. Auto-start takes effect when the flipper attaches
        // to a window.
        flipper.setAutoStart( noticeJsonArr1.length() > 1);
        // A reused or refreshed view drops the notices of its previous bind.
        flipper.removeAllViews();
        for (int cnt = 0; cnt < noticeJsonArr1.length(); cnt++) {
            // Inflating with a null parent gives a detached item that addView attaches below. In
            // that case the root's layout params from XML are not applied.
            View view = LayoutInflater.from(this.getContext()).inflate(R.layout.bookcity_notice_item, null);
            TextView noticeTitle = (TextView) view.findViewById(R.id.notice_title);
            TextView noticeContent = (TextView) view.findViewById(R.id.notice_content);
            noticeTitle.setText(noticeJsonArr1.optJSONObject(cnt).optString("Title"));
            noticeContent.setText(noticeJsonArr1.optJSONObject(cnt).optString("Content"));
            // Resource ids serve as keys for setTag(int, Object). The listener reads the URL and
            // title back from the clicked view instead of capturing loop values.
            view.setTag(R.id.notice_content, noticeJsonArr1.optJSONObject(cnt).optString("Href"));
            view.setTag(R.id.notice_title, noticeJsonArr1.optJSONObject(cnt).optString("Title"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String href = (String)v.getTag(R.id.notice_content) ;
                    String title = (String)v.getTag(R.id.notice_title);
                    Intent intent = new Intent(noticeView.getContext(), XXSYLoadPageActivity.class);
                    // The notice URL goes to the page activity wrapped in WebViewParams under the
                    // "web" extra.
                    intent.putExtra("web", new Entity.WebViewParams(href, "", 0));
                    noticeView.getContext().startActivity(intent);
                    // Plays the opening transition; the page hosting this view stays. The cast
                    // requires the view's context to be an Activity.
                    ActivityTransition.finishWithAnimation((Activity) noticeView.getContext());
                }
            });
            flipper.addView(view);
        }
    }

    /**
     * Nothing to prepare at init, because each notice item gets its own listener in postBindView.
     */
    @Override
    public void cellInited(BaseCell cell) {}
}
