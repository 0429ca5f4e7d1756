/*
 * Feeds a grid of share targets. getView inflates a cell or reuses one, reads the ShareInfo at
 * that position, and maps it through platformIndex to one slot of three parallel tables. A
 * platformName match wins, and resPosition is used only when no name matches and it lies in 0..4.
 * A ShareInfo that matches neither gets the blank icon and its own title.
 */
package com.nornenex.thirdplatform.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;

import java.util.List;

/**
 * Grid adapter over a list of share targets sent as JSON (PlatformShare). Each cell shows the
 * platform's icon and name, found from platformName, or else from resPosition as an index into the
 * same five platforms.
 */
public class ShareAdapter extends BaseAdapter {
    /**
     * The three arrays are parallel: entry i of each describes the same platform, so a new
     * platform must go into all three at the same index. Their length also bounds resPosition.
     */
    private static final String[] PLATFORM_NAMES = {"WEIXIN_CIRCLE", "WEIXIN", "QQ", "QZONE", "SINA"};
    private static final int[] PLATFORM_ICONS = {R.drawable.umeng_socialize_wxcircle,
            R.drawable.umeng_socialize_wechat, R.drawable.umeng_socialize_qq_on,
            R.drawable.umeng_socialize_qzone_on, R.drawable.umeng_socialize_sina_on};
    private static final String[] PLATFORM_LABELS = {"朋友圈", "微信好友", "QQ好友", "QQ空间", "新浪微博"};

    private final LayoutInflater inflater;
    private final List<Entity.ShareInfo> shareInfos;

    public ShareAdapter(Context context, List<Entity.ShareInfo> shareInfos) {
        this.inflater = LayoutInflater.from(context);
        this.shareInfos = shareInfos;
    }

    public Entity.ShareInfo getShareInfo(int position) {
        return shareInfos.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing instead of failing; getShareInfo
        // itself does not check for null.
        return shareInfos == null ? 0 : shareInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return getShareInfo(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Index of the info's platform among the five, or -1 when neither field names one.
     */
    private static int platformIndex(Entity.ShareInfo info) {
        for (int i = 0; i < PLATFORM_NAMES.length; i++) {
            // equals is called on the constant, so a null platformName simply fails to match and
            // the lookup falls through to resPosition.
            if (PLATFORM_NAMES[i].equals(info.platformName)) {
                return i;
            }
        }
        // For example, an unknown name with resPosition 2 gives index 2 (QQ), while resPosition 5
        // or -1 gives -1.
        if (info.resPosition >= 0 && info.resPosition < PLATFORM_NAMES.length) {
            return info.resPosition;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused cell still shows the previous row's icon and text, so both views are set on
        // every call, in both branches.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sharedialog_item, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.share_image);
        TextView label = (TextView) convertView.findViewById(R.id.share_pltform_name);
        Entity.ShareInfo info = getShareInfo(position);
        int index = platformIndex(info);
        if (index >= 0) {
            icon.setImageResource(PLATFORM_ICONS[index]);
            label.setText(PLATFORM_LABELS[index]);
        } else {
            icon.setImageResource(R.drawable.share_blank);
            label.setText(info.title);
        }
        return convertView;
    }
}
