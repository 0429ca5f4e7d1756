/*
 * Renders one recommended-book card from a Tangram cell's flat string parameters. These fill the
 * heading, author, title, intro, a class label tinted by "ClassColor", a cover and an optional
 * mark image. Each bind also wires two listeners that capture the cell of that bind. The close
 * button empties the cell's parent card and reports the dismissal to BookcityHelper. The card body
 * opens the book's page in the web container activity.
 */
package com.nornenex.bookcity.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.R;
import com.nornenex.account.BookcityHelper;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.ActivityTransition;

public class RecommendView extends CellBaseView {
    private TextView headName;
    private TextView bookAuthor;
    private TextView bookName;
    private TextView bookIntro;
    private TextView bookType;
    private ImageView bookCover;
    private ImageView bookFinished;
    public RecommendView(Context context) {
        super(context);
        initViews();
    }
    public RecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public RecommendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    private void initViews() {
        inflate(getContext(), R.layout.bookcity_recommend, this);
        headName = (TextView) findViewById(R.id.head_name);
        bookAuthor = (TextView) findViewById(R.id.book_author);
        bookName = (TextView) findViewById(R.id.book_name);
        bookIntro = (TextView) findViewById(R.id.book_intro);
        bookType = (TextView) findViewById(R.id.book_type);
        bookCover = (ImageView) findViewById(R.id.book_cover);
        bookFinished = (ImageView) findViewById(R.id.book_finished);
    }
    @Override
    public void postBindView(final BaseCell cell) {
        headName.setText(cell.optStringParam("RecommendTitle"));
        bookAuthor.setText(cell.optStringParam("AuthorName"));
        bookName.setText(cell.optStringParam("Title"));
        bookIntro.setText(cell.optStringParam("Intro"));
        bookType.setText(cell.optStringParam("ClassName"));
        // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for anything else, including an empty string. ClassColor must
        // therefore hold a valid colour string.
        bookType.setTextColor(Color.parseColor(cell.optStringParam("ClassColor")));
        String bookFinishedImage = cell.optStringParam("MarkUrl");
        // A non-empty MarkUrl shows and loads the mark. An empty or null one hides the mark with
        // GONE so it takes no space, which also clears a mark left visible by an earlier bind of
        // this view.
        if (!TextUtils.isEmpty(bookFinishedImage)){
            bookFinished.setVisibility(View.VISIBLE);
            ImageUtils.doLoadImageUrl(bookFinished, bookFinishedImage);
        } else{
            bookFinished.setVisibility(View.GONE);
        }
        ImageUtils.doLoadImageUrl(bookCover, cell.optStringParam("BigCover"));
        final RecommendView recommendView =  this;
        this.findViewById(R.id.head_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing every cell of the parent card and then notifying the change drops the
                // whole recommendation block from the page, not just this cell.
                cell.parent.removeAllCells();
                cell.parent.notifyDataChange();
               BookcityHelper.hideRecommend();
            }
        });
        this.findViewById(R.id.recommend_book_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // InfoUrl takes priority. Href is used only when InfoUrl is null or empty, and if
                // both are empty the tap does nothing.
                String bookUrl = cell.optStringParam("InfoUrl");
                if (null == bookUrl || bookUrl.length() == 0)
                {
                     bookUrl = cell.optStringParam("Href");
                }
                if (null != bookUrl && bookUrl.length() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(recommendView.getContext(), WebEmptyContainerActivity.class);
                    // These are the same four extras used by the other book links in this package;
                    // only the URL varies.
                    intent.putExtra("web_activity_url", bookUrl);
                    intent.putExtra("use_txt_close", true);
                    intent.putExtra("web_is_set_title", true);
                    intent.putExtra("refreshEnable", true);
                    recommendView.getContext().startActivity(intent);
                    // The cast requires this view's context to be an Activity.
                    ActivityTransition.finishWithAnimation((Activity) recommendView.getContext());
                }
            }
        });
    }

    /**
     * No init work is needed, because both listeners are set on each bind in postBindView.
     */
    @Override
    public void cellInited(BaseCell cell) {}
}
