/*
 * Builds the comment panel for one book. The constructor inflates the book_comment layout, finds
 * the swipe-refresh container and the empty-comment hint, registers this object as the refresh
 * listener and sets the spinner colours. Callers take the tree from getRootView and attach it
 * themselves. initViews has to run first, because bindListeners and initRefreshColors both use the
 * swipeRefreshLayout it looks up.
 */
package com.nornenex.bookdir;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.Logger;

public class BookCommentView implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private Activity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noCommentHint;

    private Entity.Book book;

    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return BookCommentView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    public BookCommentView(Activity activity, Entity.Book book) {
        Logger.info(logger, "Oncreate: BookCommentView");
        this.activity = activity;
        this.book = book;
        // The layout is inflated with no parent, so it gets no layout params from a container;
        // whoever adds getRootView to a hierarchy decides how it is laid out.
        rootView = LayoutInflater.from(activity).inflate(R.layout.book_comment, null);

        initViews();
        bindListeners();
        initRefreshColors();
    }

    private void initRefreshColors() {
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // The spinner is shown as soon as the panel is built, before any data request is made.
        swipeRefreshLayout.setRefreshing(true);
    }

    private void bindListeners() {
        // refresh comment record
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_comment_layout);
        noCommentHint = (LinearLayout) rootView.findViewById(R.id.no_comment_hint);
    }

    @Override
    public void onRefresh() {
    }

    public View getRootView() {
        return rootView;
    }

}
