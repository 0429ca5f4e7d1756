/*
 * Builds and drives the bookmark list view for one book, whose file name and type come from the
 * hosting activity's intent. The list stays unfilled until handleMessage receives MSG_CHECK_EMPTY
 * or MSG_CLEAR_LIST, which lead refreshList to load bookmarks from the DatabaseHelper and to show
 * either the list or an empty hint. A tap opens ReadActivity at the bookmark's position or, for an
 * invalid entry, deletes it, and a long press goes to ItemLongClickListener. The bookmark list,
 * adapter, views and repository are shared with the listener classes in this package through the
 * package-private getters.
 */
package com.nornenex.bookdir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookmarkPanel {

    /**
     * These are the message codes handleMessage acts on, and refreshList is reached only through
     * them, so no bookmarks are loaded until one of them arrives.
     */
    public static final int MSG_CHECK_EMPTY = 300300;
    public static final int MSG_CLEAR_LIST = 300301;
    private View rootView = null;
    private Activity activity = null;
    private Handler handler = null;
    private DatabaseHelper repository;
    private LayoutInflater inflater;
    private String fileName;
    private String bookType;
    private ListView listView;
    private RelativeLayout layoutList;
    /**
     * Formats each row's time. createTime holds seconds, so getView multiplies it by 1000 before
     * formatting.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Backing list that BookmarkAdapter reads through the outer field, so when refreshList
     * replaces the list the adapter sees the new one without being rebuilt. The listener classes
     * change this same list.
     */
    private List<Entity.BookMarkInfo> bookmarkList = new ArrayList<Entity.BookMarkInfo>();

    private BookmarkAdapter adapter;

    public BookmarkPanel(Activity activity, Handler handler, DatabaseHelper repository) {
        this.activity = activity;
        this.handler = handler;
        // The root view is inflated first so initViews can look up its children. It is built
        // without a parent and is attached by whoever calls getRootView.
        rootView = LayoutInflater.from(activity).inflate(R.layout.local_directory_layout, null, false);
        this.repository = repository;
        this.inflater = LayoutInflater.from(activity);

        if (activity != null) {
            // The extras bundle must exist. The "filename" value keys every repository query and
            // delete, and "type" chooses between the epub and non-epub removal calls.
            this.fileName = activity.getIntent().getExtras().getString("filename");
            this.bookType = activity.getIntent().getStringExtra("type");
        }

        // The adapter must exist before initViews runs. The list is still empty here and is first
        // filled when handleMessage runs.
        this.adapter = new BookmarkAdapter();
        initViews();
    }

    BookmarkAdapter getAdapter() {
        return adapter;
    }

    String getFileName() {
        return fileName;
    }

    List<Entity.BookMarkInfo> getBookmarkList() {
        return bookmarkList;
    }

    String getBookType() {
        return bookType;
    }

    Activity getActivity() {
        return activity;
    }

    DatabaseHelper getRepository() {
        return repository;
    }

    RelativeLayout getLayoutList() {
        return layoutList;
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * MSG_CHECK_EMPTY reloads only when the adapter shows no rows, so a list already on screen is
     * kept. MSG_CLEAR_LIST empties the list first, which makes refreshList query the repository
     * again.
     */
    public void handleMessage(Message m) {
        switch (m.what) {
            case MSG_CHECK_EMPTY:
                if (adapter != null) {
                    if (adapter.getCount() <= 0) {
                        this.refreshList();
                    }
                }
                break;
            case MSG_CLEAR_LIST:
                this.bookmarkList.clear();
                this.refreshList();
                break;
        }
    }

    /**
     * Opens the reader at the tapped bookmark. An entry with no file name, or with a type
     * DensityUtil does not support, is reported as invalid. It is then deleted from the repository
     * by file name and progress and dropped from the list.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            ReadParams params = new ReadParams();
            Entity.BookMarkInfo item = (Entity.BookMarkInfo) adapter.getItem(position);
            if (item == null || item.fileName == null || !DensityUtil.isSupportedType(item.type)) {
                ToastUtil.showToast("无效的书签");

                if (adapter != null && adapter.getBookmarks() != null && adapter.getCount() > 0) {
                    String sessionKey = UserSession.getSessionKey();
                    Entity.BookMarkInfo bookmark = (Entity.BookMarkInfo) adapter.getItem(position);
                    if (bookmark != null) {
                        // The deletion is keyed by the panel's file name, the entry's progress and
                        // the current session key.
                        repository.deleteBookmark(fileName, bookmark.reaProgress, sessionKey);
                    }

                    adapter.getBookmarks().remove(position);
                    adapter.notifyDataSetChanged();
                    // Removing the last row replaces the list with the empty hint.
                    if (adapter.getCount() <= 0) {
                        rootView.findViewById(R.id.no_bookmark_hint).setVisibility(View.VISIBLE);
                        layoutList.setVisibility(View.GONE);
                    }
                }

                return;
            }

            params.setFileName(item.fileName);
            params.setProgress(item.reaProgress);
            params.setChapterContentLength(item.chapterContentLength);
            params.setChapterId(item.chapterId);
            // The book type comes from the panel's intent, while the position fields come from the
            // bookmark entry.
            params.setBookType(bookType);
            bundle.putSerializable("params", params);
            intent.putExtras(bundle);
            intent.setClass(activity, ReadActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ReadActivity in the task to the top and
            // finishes the activities above it, instead of stacking a second reader.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            ActivityTransition.applyTransition(activity);
        }
    };
    AdapterView.OnItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);

    /**
     * Hides the sort button that this layout carries and attaches only the tap listener. The
     * long-press listener is attached in refreshList.
     */
    private void initViews() {
        rootView.findViewById(R.id.booksort_bt_pop).setVisibility(View.GONE);
        layoutList = (RelativeLayout) rootView.findViewById(R.id.layout_list);
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(itemClickListener);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Queries the repository only when the in-memory list is empty, and treats a null result as
     * empty. With three cached entries nothing is queried and the three rows are bound again. With
     * zero entries the query result is shown, and if that is empty too the hint replaces the list.
     */
    private void refreshList() {
        rootView.findViewById(R.id.bookcataloglocal_layout_checkcatalog).setVisibility(View.GONE);
        if (bookmarkList == null) {
            bookmarkList = new ArrayList<Entity.BookMarkInfo>();
        }

        if (bookmarkList.size() <= 0) {
            String sessionKey = UserSession.getSessionKey();
            bookmarkList = repository.queryBookmarksByFile(this.fileName, sessionKey);
        }

        if (bookmarkList == null) {
            bookmarkList = new ArrayList<Entity.BookMarkInfo>();
        }
        // The list view's parent container is what gets hidden or shown, not the list view itself.
        if (bookmarkList.size() <= 0) {
            rootView.findViewById(R.id.no_bookmark_hint).setVisibility(View.VISIBLE);
            ((View) rootView.findViewById(R.id.listview).getParent()).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.no_bookmark_hint).setVisibility(View.GONE);
            ((View) rootView.findViewById(R.id.listview).getParent()).setVisibility(View.VISIBLE);
        }
        // The adapter and both listeners are bound again on every refresh, so the long-press menu
        // only works after the first refresh.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Adapter over the outer bookmarkList. Item ids are plain positions, so the ids shift when a
     * row is removed.
     */
    class BookmarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bookmarkList.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarkList.get(position);
        }

        public List<Entity.BookMarkInfo> getBookmarks() {
            return bookmarkList;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BookmarkViewHolder holder;
            // Rows are recycled. A new row stores a holder with its text views as the view's tag,
            // and a reused row reads that holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bookmark_item, parent, false);
                holder = new BookmarkViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) convertView.getTag();
            }
            Entity.BookMarkInfo item = bookmarkList.get(position);
            // The entry is stored under a keyed tag so it does not overwrite the holder in the
            // plain tag.
            convertView.setTag(R.id.bookdirectory_item_bookmark_tag, item);
            holder.nameText.setText(item.chapterName);
            // createTime is a string of seconds, so "60" becomes 60000 milliseconds. A non-numeric
            // value makes Long.parseLong throw NumberFormatException.
            if (item.createTime != null) {
                holder.contentText.setText(item.reference);
                holder.timeText.setText(dateFormat.format(new Date(Long.parseLong(item.createTime) * 1000l)));
            } else {
                // With no stored time, the row shows the current time cut to whole seconds. Every
                // occurrence of two consecutive full-width spaces is removed from the reference
                // text.
                holder.contentText.setText(item.reference.replaceAll("　　", ""));
                holder.timeText.setText(dateFormat.format(new Date(Long.parseLong(System.currentTimeMillis() / 1000 + "") * 1000l)));
            }
            return convertView;
        }

        /**
         * Holds one row's three text views so getView does not look them up again.
         */
        class BookmarkViewHolder {
            TextView nameText = null;
            TextView contentText = null;
            TextView timeText = null;

            public BookmarkViewHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.name);
                contentText = (TextView) view.findViewById(R.id.content);
                timeText = (TextView) view.findViewById(R.id.time);
            }

        }
    }

}
