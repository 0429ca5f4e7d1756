/*
 * Feeds the chapter cache into an expandable list where each group is a chapter and each child is
 * one laid-out line. Group rows are hidden empty views. getChildrenCount loads the chapter's
 * paginator, or lays it out again when stale, and returns its line count. getChildView then picks
 * a row kind from the line's layout type: types 7 and 8 inflate an order row whose button reports
 * to the drawer listener, type 6 an end-link row, and any other type a ChapterLineView that paints
 * the line itself. setCache must come before setChapterSource, because only then is the source
 * handed to the cache that supplies the group count.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.view.ReadViewEventListener;

import java.util.List;

public class UpDownAdapter extends BaseExpandableListAdapter {
    /**
     * Receives the pay, retry and buy clicks from the row buttons, so it must be set before such a
     * button can be clicked.
     */
    private ReadViewEventListener drawer;
    private ChapterCache cache;
    /**
     * Supplies chapter infos to getChildrenCount; it reaches the cache only if setCache ran first.
     */
    private ReadPresenter chapterSource;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildPage(groupPosition, childPosition);
    }

    public void setCache(ChapterCache cache) {
        this.cache = cache;
    }

    public ChapterCache getCache() {
        return this.cache;
    }

    public void setChapterSource(ReadPresenter chapterSource) {
        this.chapterSource = chapterSource;
        // With no cache yet, the source is only kept here, and this call never passes it to a
        // cache set later.
        if (cache != null) {
            cache.setSource(chapterSource);
        }
    }

    public void setDrawer(ReadViewEventListener drawer) {
        this.drawer = drawer;
    }

    public TextPage getPage(int groupPos, int childPos) {
        return cache != null ? cache.getPage(groupPos, childPos) : null;
    }

    public List<TextPage> getPagesAfter(int groupPostion, int childPostion) {
        // Returns null without a cache, and an empty list when the starting line is not found,
        // since the cache returns an empty list for a null line.
        return cache != null ? cache.getPagesAfter(getPage(groupPostion, childPostion), true) : null;
    }

    public int getPageAtOffset(int group, float offset) {
        return offset != 0f && cache != null ? cache.getPageAtOffset(group, offset) : 0;
    }

    public void invalidate() {
        // The layout config is recomputed first, so the groups marked stale next are laid out
        // again with the new measurements when notifyDataSetChanged makes the list ask for child
        // counts.
        ReadLayoutConfig.getInstance().computeLayout();
        if (cache != null)
            cache.markAllStale();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return cache != null ? cache.getChapterCount() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Log.i("UpDownAdapter", "getChildrenCount---------->" + groupPosition);
        if (cache != null && chapterSource != null) {
            // Uses the source's info rather than the info stored in the cache, so calling this for
            // a chapter the cache has not seen caches it and lays it out, and a stale group whose
            // text is stored is laid out again here.
            ChapterPaginator group = cache.getOrLoadGroup(chapterSource.getChapterAt(groupPosition));
            if (group != null) {
                return group.getLineCount();
            }
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups carry no data of their own; all visible rows come from children.
        return "";
    }

    public TextPage getChildPage(int groupPosition, int childPosition) {
        return getPage(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child position alone, so the same ids repeat in every chapter.
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // One view type per entry of LayoutConstants.INDEX_TABLE; a line's layoutType, returned by
        // getChildType, has to fall below this count.
        return LayoutConstants.INDEX_TABLE.length;
    }

    /**
     * 每行的布局类型
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        TextPage line = getPage(groupPosition, childPosition);
        // A row whose line is not found reports type 0.
        return line != null ? line.layoutType : 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Group headers are empty views set to GONE, so only the lines of each chapter show.
            convertView = new View(parent.getContext());
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 根据当前行返回当前行的内容布局view
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // page is null when the chapter or line is not in the cache.
        final TextPage page = getChildPage(groupPosition, childPosition);

        int type = getChildType(groupPosition, childPosition);
        // Type 6 gets the end-link row, types 7 and 8 the order row, and every other type a plain
        // line view.
        if (type != 6) {
            if (type == 7 || type == 8) {
                OrderView layout;
                ViewHolder viewHolder;
                // A recycled view of another class cannot be reused, so a new order row is
                // inflated and its child views are looked up once into a holder kept as its tag.
                if (convertView == null || !(convertView instanceof OrderView)) {
                    viewHolder = new ViewHolder();

                    // The row is inflated without a parent and then given AbsListView params sized
                    // to the parent width and the line's height, which is the type the reuse
                    // branch casts to.
                    layout = (OrderView) LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_updown_order_layout, null);

                    if (page != null) {
                        layout.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), page.lineHeight));
                    }

                    viewHolder.chapterName = (TextView) layout.findViewById(R.id.chapter_name);
                    viewHolder.tipText = (TextView) layout.findViewById(R.id.tip);
                    viewHolder.discountText = (TextView) layout.findViewById(R.id.discount);
                    viewHolder.orderButton = (Button) layout.findViewById(R.id.order_btn);

                    layout.setTag(viewHolder);
                } else {
                    // A reused row is resized to the current parent width and this line's height,
                    // so a line of a different height does not keep the old row's size.
                    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    if (layoutParams.width != parent.getWidth()) {
                        layoutParams.width = parent.getWidth();
                    }
                    if (page != null && layoutParams.height != page.lineHeight) {
                        layoutParams.height = page.lineHeight;
                        convertView.setLayoutParams(layoutParams);
                    }
                    viewHolder = (ViewHolder) convertView.getTag();
                    layout = (OrderView) convertView;
                }

                if (type == 7) {
                    int discount = page.getChapter().getDiscount();
                    // The discount label shows only for a positive discount. A multiple of ten is
                    // printed as a whole number and any other value with one decimal, so 80 gives
                    // 8 and 85 gives 8.5, between the two fixed strings.
                    if (discount > 0) {
                        viewHolder.discountText.setVisibility(View.VISIBLE);
                        StringBuilder builder = new StringBuilder("限时");
                        if (discount % 10 == 0) {
                            builder.append(discount / 10);
                        } else {
                            builder.append(discount / 10f);
                        }
                        builder.append("折");
                        viewHolder.discountText.setText(builder.toString());

                        // Night mode picks the first pair of label colors and day mode the second.
                        if(ReadSettings.getInstance().isNightModeEnabled()){
                            viewHolder.discountText.setTextColor(-6447715);
                            viewHolder.discountText.setBackgroundColor(-9109504);
                        }else{
                            viewHolder.discountText.setTextColor(-1644826);
                            viewHolder.discountText.setBackgroundColor(-2752512);
                        }
                    }
                    viewHolder.tipText.setText("本章为VIP章节，请订阅后阅读");
                    viewHolder.orderButton.setText("订阅本章");
                } else {
                    // Type 8 hides the discount label and shows the retry text and button label
                    // instead.
                    viewHolder.discountText.setVisibility(View.GONE);
                    viewHolder.tipText.setText("网络异常，请检查您的网络");
                    viewHolder.orderButton.setText("重试");
                }

                viewHolder.chapterName.setText(page.getChapter().getTitle());

                // Text colors are read from the current read settings on every bind, so a theme
                // change shows on each row as it is bound again.
                viewHolder.chapterName.setTextColor(ReadSettings.getInstance().getContentTextColor());
                viewHolder.tipText.setTextColor(ReadSettings.getInstance().getInfoTextColor());
                viewHolder.orderButton.setTextColor(ReadSettings.getInstance().getContentTextColor());

                // A new listener is set on every bind, so the button acts for this row's page and
                // type and not for those of the row that used the view before.
                viewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 7) {
                            // A user id equal to the string "0" goes to onRetryDefault instead of
                            // the pay callback.
                            if ("0".equals(UserSession.getUserId())) {
                                drawer.onRetryDefault();
                            } else {
                                drawer.onPayButtonClick(page.getChapter().getBookId(),
                                        page.getChapter().getChapterId(), page.getChapter().getIndex());
                            }
                        } else {
                            // Type 8 asks for a retry of this chapter by its index.
                            drawer.onRetryClick(page.getChapter().getIndex());
                        }
                    }
                });

                layout.setLine(page);

                return layout;
            } else {
                ChapterLineView lineView;
                // Plain lines reuse a ChapterLineView when one is recycled, and otherwise create a
                // new one sized like the other rows.
                if (convertView == null || !(convertView instanceof ChapterLineView)) {
                    lineView = new ChapterLineView(parent.getContext());
                    if (page != null) {
                        lineView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), page.lineHeight));
                    }
                } else {
                    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    if (layoutParams.width != parent.getWidth()) {
                        layoutParams.width = parent.getWidth();
                    }
                    if (page != null && layoutParams.height != page.lineHeight) {
                        layoutParams.height = page.lineHeight;
                        convertView.setLayoutParams(layoutParams);
                    }
                    lineView = (ChapterLineView) convertView;
                }

                // The line view paints this line itself when it is drawn.
                lineView.setLine(page);

                return lineView;
            }
        } else {
            ViewHolder viewHolder;
            EndLinkView layout;
            // End-link rows follow the same reuse pattern as order rows, with their own two child
            // views kept in the holder.
            if (convertView == null || !(convertView instanceof EndLinkView)) {
                viewHolder = new ViewHolder();

                layout = (EndLinkView) LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_updown_chapter_end_link, null);

                if (page != null) {
                    layout.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), page.lineHeight));
                }

                viewHolder.linkText = (TextView) layout.findViewById(R.id.link_txt);
                viewHolder.linkIcon = (ImageView) layout.findViewById(R.id.link_icon);
                layout.setTag(viewHolder);

            } else {
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                if (layoutParams.width != parent.getWidth()) {
                    layoutParams.width = parent.getWidth();
                }

                if (page != null && layoutParams.height != page.lineHeight) {
                    layoutParams.height = page.lineHeight;
                    convertView.setLayoutParams(layoutParams);
                }

                viewHolder = (ViewHolder) convertView.getTag();
                layout = (EndLinkView) convertView;
            }

            viewHolder.linkText.setText(page.getTitle());

            // The line's selected state chooses which of the two icons is shown.
            if (page.isSelected()) {
                viewHolder.linkIcon.setImageResource(R.drawable.huodong);
            } else {
                viewHolder.linkIcon.setImageResource(R.drawable.read_yuepiao);
            }

            // The link text and its icon both call onBuyClick.
            viewHolder.linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.onBuyClick();
                }
            });

            viewHolder.linkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.onBuyClick();
                }
            });
            layout.setLine(page);

            return layout;
        }
    }

    /**
     * One holder type serves both inflated layouts; only the fields found in the inflated layout
     * are set, and the rest stay null.
     */
    private class ViewHolder {
        public TextView chapterName;
        public TextView tipText;
        public TextView discountText;
        public Button orderButton;
        public TextView linkText;
        public ImageView linkIcon;
    }

    /**
     * Both drawing hooks draw the row's line after the normal drawing, so the text is painted on
     * top of the line view.
     */
    public class ChapterLineView extends LineBaseView {
        public ChapterLineView(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            // getLine is null when the row was bound to a null page, and then only the base view
            // is drawn.
            if (getLine() != null) {
                getLine().draw(canvas);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (getLine() != null) {
                getLine().draw(canvas);
            }
        }
    }
}
