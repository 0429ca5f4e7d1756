/*
 * Shows a dialog with a three-column grid of five share targets and, when a cell is tapped, sends
 * the share through the Umeng ShareAction API. The constructor fills the cell list and the
 * platform list in the same order, then inflates the layout, then builds the result listener. The
 * tapped grid position indexes both lists, so their orders must stay matched. The target URL is
 * held in a static field that each new dialog overwrites and that share reads. The host activity
 * must pass its results to the static onActivityResult so that UMShareAPI gets them.
 */
package com.nornenex.thirdplatform.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.base.BaseDialog;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class InviteShare extends BaseDialog {
    protected final static Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return InviteShare.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private List<ShareItem> items = new ArrayList<ShareItem>();
    private ArrayList<SnsPlatform> platforms = new ArrayList<SnsPlatform>();
    private View nightView;
    /**
     * iconRes, labels and the platforms list built in initItems are parallel: index i in each
     * describes grid cell i, so position 2 is the Sina cell with the Sina icon and label.
     */
    private int[] iconRes = {R.drawable.umeng_socialize_wxcircle,
            R.drawable.umeng_socialize_qzone_on, R.drawable.umeng_socialize_sina_on,
            R.drawable.umeng_socialize_qq_on, R.drawable.umeng_socialize_wechat};
    private String[] labels = {"朋友圈", "QQ空间", "新浪微博", "QQ好友", "微信好友"};
    private GridView gridView = null;
    private ShareItemAdapter adapter = null;
    private String thumbUrl;
    private String title;
    private String description;
    /**
     * Static, so every instance shares it, and the URL of the last dialog constructed is the one
     * that share reads.
     */
    public static String shareUrl;
    private boolean loginRequired;

    public InviteShare(Activity activity, String thumbUrl, String title,
            String description,
            String url, boolean loginRequired) {
        super(activity);
        this.activity = activity;

        this.thumbUrl = thumbUrl;
        this.title = title;
        this.description = description;
        shareUrl = url;
        this.loginRequired = loginRequired;
        // initItems must run before initView because the adapter is built from items. initListener
        // runs last, which works because share is only reached from a grid click after the
        // constructor returns.
        initItems();
        initView();
        initListener();
    }

    void initItems() {
        for (int index = 0; index < iconRes.length; index++) {
            ShareItem item = new ShareItem();
            item.setIcon(iconRes[index]);
            item.setName(labels[index]);
            items.add(item);
        }
        // Platforms are appended in the same order as iconRes, so platforms.get(position) matches
        // the tapped cell.
        platforms.clear();
        platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform());
        platforms.add(SHARE_MEDIA.QZONE.toSnsPlatform());
        platforms.add(SHARE_MEDIA.SINA.toSnsPlatform());
        platforms.add(SHARE_MEDIA.QQ.toSnsPlatform());
        platforms.add(SHARE_MEDIA.WEIXIN.toSnsPlatform());
    }

    private void initView() {
        contentView = View.inflate(activity, R.layout.sharedialog, null);
        nightView = contentView.findViewById(R.id.share_night);
        gridView = (GridView) contentView.findViewById(R.id.share_grid);
        // With three columns the five items lay out as two rows, three cells and then two.
        gridView.setNumColumns(3);
        adapter = new ShareItemAdapter(activity, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share(position);
            }
        });

        // Only the Back key is consumed, so other keys still move and pick on the grid. Only a
        // released Back key dismisses the dialog.
        gridView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // The grid height is only known after layout, so the night overlay is sized to it on the
        // first global layout. The listener then removes itself so that it runs once.
        ViewTreeObserver observer = gridView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Below API 16 only the older removal method name exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else {
                        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, gridView.getHeight());
                    nightView.setLayoutParams(params);
                }
            });
        }
        // The overlay follows the reader's night-mode setting as it stands when the dialog is
        // built.
        setNightViewVisible(ReaderSettings.getInstance().isNightMode());
    }

    void share(int position) {
        // When loginRequired is set, a user id of "0" stops the share with a toast before any
        // platform is called.
        if (loginRequired && "0".equals(UserSession.getUserId(activity))) {
            ToastUtil.show("请先登录");
            return;
        }
        // Sina Weibo gets plain text with an image instead of a web card
        if (position == 2) {
            // For example, with shareUrl "u" the suffix becomes "戳这里>>>u". With a null or empty
            // URL it stays "", so the text ends in a trailing space.
            String trendUrl = "";
            if (!TextUtils.isEmpty(shareUrl)) {
                trendUrl = "戳这里>>>" + shareUrl;
            }

            // Builds "#title#description @account suffix". For title "T" and description "D" this
            // gives "#T#D @墨云文苑-官方微博 " plus the suffix.
            String content = "#" + title + "#" + description + " @墨云文苑-官方微博 " + trendUrl;
            new ShareAction(activity)
                    .withText(content)
                    .withMedia(new UMImage(activity, thumbUrl))
                    .setPlatform(platforms.get(position).mPlatform)
                    .setCallback(shareListener)
                    .share();
        }
        else {
            // Every other position gets a web card that carries the title, thumbnail and
            // description, with a fixed text line.
            UMWeb web = new UMWeb(shareUrl);
            web.setTitle(title);
            web.setThumb(new UMImage(activity, thumbUrl));
            web.setDescription(description);
            new ShareAction(activity)
                    .withText("墨云文苑")
                    .withMedia(web)
                    .setPlatform(platforms.get(position).mPlatform)
                    .setCallback(shareListener)
                    .share();
        }
    }

    private UMShareListener shareListener;

    /**
     * Built once per dialog and shared by every share call from it. It only shows toasts and sends
     * nothing to a server.
     */
    private void initListener() { shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtil.show("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            try {
                // If the error has no message, getMessage returns null and toString throws. The
                // catch below then swallows it, so no toast is shown.
                String message = t.getMessage().toString();
                if (!TextUtils.isEmpty(message) && message.contains("2008")) {
                    ToastUtil.show("请安装客户端后重试");
                }
            }
            catch (Throwable e) {
            }

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            if (activity != null)
                ToastUtil.show("分享取消");
        }
    }; }

    void setNightViewVisible(final boolean visible) {
        // Any exception from the overlay view is printed and ignored, so a failed visibility
        // change never reaches the caller.
        try {
            if (visible) {
                nightView.setVisibility(View.VISIBLE);
            }
            else {
                nightView.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to UMShareAPI using the app context rather than a dialog instance, so the host
     * activity can call it without holding the dialog.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(AppManager.getContext()).onActivityResult(requestCode, resultCode, data);
    }
}
