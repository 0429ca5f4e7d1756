/*
 * Drives the local-file shelf. It keeps the imported books in books4 and hands them to the adapter
 * for the current layout: shelfLoader when isGridMode is set, bookShelfHelper otherwise. It keeps
 * that adapter's checked map in step with edit-mode selection. Loading goes through
 * LocalBookPresenter, and onBooksSelected is the callback that installs a list. Deleting one book
 * or every checked book removes the shelf entry, book record, txt cache and the path's key in the
 * "LocalBook" preferences, then sends the remaining list to the main activity. Opening a book
 * builds ReadParams from any stored bookmark and starts ReadActivity.
 */
package com.nornenex.bookshelf.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.PermissionUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.R;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookdir.XXSYLocalBookDirActivity;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookshelf.BookShelfAdapter2;
import com.nornenex.bookshelf.BookshelfAdapter;
import com.nornenex.bookshelf.adapter.ClickBookAdapter;
import com.nornenex.bookshelf.local.WifiTransferDialog;
import com.nornenex.bookshelf.local.XXSYScanLocalBookActivity;
import com.nornenex.bookshelf.LocalBookPresenter;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.view.autolayout.AddBookDialog;
import com.nornenex.view.autolayout.BottomAlertDialog2;
import com.nornenex.view.autolayout.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Many methods cast activity to XXSYMainActivity, so the Activity passed to the constructor must
 * be of that type or those calls throw ClassCastException.
 */
public class LocalShelfView extends BaseShelfView implements BookSelectionListener {

    /**
     * Settings passed to every Logger call in this class; the tag is the class's simple name.
     */
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return LocalShelfView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    /**
     * Static, so it is shared by all instances. goToRead sets it to true before launching the
     * reader, and nothing in this class sets it back.
     */
    public static boolean isReading = false;
    /**
     * Created lazily by the batch-delete confirmation and reused afterwards. onBooksSelected
     * cancels it when a new list arrives, which ends the loading shown for a batch delete.
     */
    LoadingDialog loadingDialog2 = null;

    /**
     * Books currently on the local shelf. Adapter positions and checked-map keys are indices into
     * this list. onBooksSelected replaces it, and deletions shrink it in place.
     */
    private ArrayList<Entity.Book> books4;
    private LocalBookPresenter bookSelector;
    /**
     * Long-click menu labels. onBookSelected indexes this array by menu row 0 to 2 when logging.
     */
    private String[] longClickItems;
    /**
     * The "LocalBook" preferences hold keys named by book path. Each deletion removes the key of
     * every removed path through the shared editor below.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public LocalShelfView(Activity context, int bookType) {
        super(context, bookType);
        Logger.log(logger, "LocalShelfView oncreate");
        // books4 and selectedBooks start as empty lists, so later size() and clear() calls never
        // meet null before the presenter delivers a list.
        if (books4 == null)
            books4 = new ArrayList<Entity.Book>();
        if (selectedBooks == null)
            selectedBooks = new ArrayList<Entity.Book>();
        // This view is passed to the presenter as its listener. onBooksSelected is the
        // BookSelectionListener callback that installs a loaded list.
        bookSelector = new LocalBookPresenter(this, activity);
        longClickItems = context.getResources().getStringArray(R.array.local_book_long_click_item);
        // Mode 0 is Context.MODE_PRIVATE. The editor is created once here and reused by every
        // deletion, and each deletion ends with a commit.
        prefs = activity.getSharedPreferences("LocalBook", 0);
        prefsEditor = prefs.edit();
    }

    /**
     * Relabels the add-books button and asks the presenter to load the local books, passing the
     * flag on unchanged.
     */
    public void setImportMode(boolean importMode) {
        moreBooksButton.setText("+导入书籍");
        bookSelector.loadBooks(importMode);
    }

    /**
     * Forwards bookType to the presenter's Wi-Fi book load; this method builds no dialog itself.
     */
    public void showLoadingDialog(String bookType) {
        bookSelector.loadWifiBook(bookType);
    }

    @Override
    public void onBooksSelected(ArrayList<Entity.Book> books) {

        // Java assigns the reference, so later removals from books4 also change the list the
        // caller passed in.
        this.books4 = books;
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.cancel();
        }
        // Resetting the adapter and then notifying makes the new data draw even if the view held
        // another adapter before.
        if (isGridMode) {
            shelfLoader.setData(this.books4, 2, false);
            shelfGridView.setAdapter(shelfLoader);
            shelfLoader.notifyDataSetChanged();
        } else {
            bookShelfHelper.setData(this.books4, 2, false);
            shelfListView.setAdapter(bookShelfHelper);
            bookShelfHelper.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls cause no redraw. Only the
     * adapter for the current layout is updated.
     */
    public void setEditMode(boolean editState) {
        Logger.log(logger, "Set editState:" + editState + ";bEditState: " + isEditing);
        if (isEditing != editState) {
            isEditing = editState;
            if (isGridMode) {
                shelfLoader.setEditMode(isEditing);
                shelfLoader.notifyDataSetChanged();
            } else {
                bookShelfHelper.setEditMode(isEditing);
                bookShelfHelper.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands books4 to the current layout's adapter without notifying it, so the redraw waits for a
     * later notifyDataSetChanged.
     */
    public void initViews() {
        if(isGridMode){
            shelfLoader.setData(books4);
        }else{
            bookShelfHelper.setData(books4);
        }
        // selectedBooks is cleared once books4 has been handed to the active adapter.
        selectedBooks.clear();
    }

    /**
     * Acts as select-all. On an empty shelf it only disables select-all. Otherwise it enables
     * select-all, sets the activity's count and this view's count to the shelf size, and checks
     * every index. Example: with 5 books and indices 1 and 3 already checked, setChecked runs for
     * 0, 2 and 4, and the count reads 5.
     */
    public void bindListeners() {
        if (books4.size() == 0) {
            ((XXSYMainActivity) activity).setSelectAllEnabled(false);
            return;
        } else {
            ((XXSYMainActivity) activity).setSelectAllEnabled(true);
            ((XXSYMainActivity) activity).updateSelectAllCount(books4.size());
            setSelectedBooksCount(books4.size());
            if(isGridMode){
                HashMap<Integer, Boolean> checkedMap = shelfLoader.getCheckedMap();
                for (int i = 0; i < books4.size(); i++) {
                    // Boolean.TRUE.equals treats a missing entry (null) as unchecked, so indices
                    // absent from the map get checked too.
                    if (!Boolean.TRUE.equals(checkedMap.get(i))) {
                        shelfLoader.setChecked(i, true);
                    }
                }
                shelfLoader.notifyDataSetChanged();
            }else{
                HashMap<Integer, Boolean> checkedMap = bookShelfHelper.getCheckedMap();
                for (int i = 0; i < books4.size(); i++) {
                    if (!Boolean.TRUE.equals(checkedMap.get(i))) {
                        bookShelfHelper.setChecked(i, true);
                    }
                }
                bookShelfHelper.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts as deselect-all: both counts go to 0 and every checked index in books4 is unchecked.
     * There is no empty-shelf branch; with no books the loops simply don't run.
     */
    public void refreshShelfLayout() {
        ((XXSYMainActivity) activity).updateSelectAllCount(0);
        setSelectedBooksCount(0);
        if(isGridMode){
            HashMap<Integer, Boolean> checkedMap = shelfLoader.getCheckedMap();
            for (int i = 0; i < books4.size(); i++) {
                if (Boolean.TRUE.equals(checkedMap.get(i))) {
                    shelfLoader.setChecked(i, false);
                }
            }
            shelfLoader.notifyDataSetChanged();
        }else{
            HashMap<Integer, Boolean> checkedMap = bookShelfHelper.getCheckedMap();
            for (int i = 0; i < books4.size(); i++) {
                if (Boolean.TRUE.equals(checkedMap.get(i))) {
                    bookShelfHelper.setChecked(i, false);
                }
            }
            bookShelfHelper.notifyDataSetChanged();
        }
    }

    /**
     * Builds the batch-delete confirmation. On confirm it shows the loading dialog and moves every
     * checked book out of books4 into selectedBooks. A worker thread then cleans up each removed
     * book and sends the shrunk books4 to the activity.
     */
    public void onShowLoading() {
        final BottomAlertDialog2 dialog = new BottomAlertDialog2(activity, -1, R.string.delete);
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bottom_alert_dialog_cancel:
                        dialog.cancel();
                        break;
                    case R.id.bottom_alert_dialog_confirm:
                        dialog.cancel();
                        if (loadingDialog2 == null) {
                            loadingDialog2 = new LoadingDialog(activity);
                        }
                        loadingDialog2.show(R.string.local_batch_delete);
                        // Read on the UI thread at confirm time and captured as final, so the
                        // worker thread sees the checkbox state as it was when the user confirmed.
                        final boolean includeLocalBooks = dialog.isCheckBoxChecked();
                        // selectedBooks is reused to hold only the books removed in this batch, so
                        // it is cleared before collecting them.
                        selectedBooks.clear();
                        HashMap<Integer, Boolean> checkedMap = null;
                        if(isGridMode){
                            checkedMap = shelfLoader.getCheckedMap();
                        }else{
                            checkedMap = bookShelfHelper.getCheckedMap();
                        }
                        // Walk backwards so removing checked books keeps the remaining indices valid
                        int index = books4.size() - 1;
                        while (index >= 0) {
                            if (Boolean.TRUE.equals(checkedMap.get(index))) {
                                // Inserting at 0 while walking backwards keeps selectedBooks in
                                // shelf order. Example: with indices 1 and 4 of 6 checked, book 4
                                // is added first, then book 1 goes in front of it.
                                selectedBooks.add(0, books4.get(index));
                                books4.remove(index);
                                checkedMap.remove(index);
                            }
                            index--;
                        }
                        // File deletion and database work run on a new thread rather than inside
                        // the click handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String path;
                                // selectedBooks now holds only the books removed in this batch, so
                                // each pass cleans up exactly one of them.
                                for (int index = 0; index < selectedBooks.size(); index++) {
                                    path = selectedBooks.get(index).bookPath;
                                    if (includeLocalBooks) {
                                        // The file on disk is deleted only when the dialog's
                                        // checkbox was ticked; shelf, record and preference
                                        // cleanup run either way.
                                        FileUtils.deleteFile(path);
                                    }
                                    bookManager.removeFromShelf(selectedBooks.get(index));
                                    // This test ignores case, like the checks in bindBookItem,
                                    // so any case of a "txt" extension clears the text cache.
                                    if ("txt".equalsIgnoreCase(selectedBooks.get(index).expandedName)) {
                                        bookManager.clearTxtCache(path);
                                    }
                                    bookManager.deleteBookRecord(path);
                                    // Removals queue up in the shared editor and are written
                                    // together by the single commit after the loop.
                                    prefsEditor.remove(path);
                                }
                                // commit writes synchronously, which runs here on the worker
                                // thread. Afterwards the remaining books4 goes to the activity
                                // with message code 67108866.
                                prefsEditor.commit();

                                ((XXSYMainActivity) activity).sendMessage(
                                        67108866, books4);
                            }
                        }).start();
                        break;
                }
            }
        });
    }

    /**
     * Builds the add-book chooser. The local option starts the device scan and the Wi-Fi option
     * starts the transfer; each closes the chooser first. The log line always prints position 0.
     */
    private void onEmptyState() {
        Logger.log(logger, "Local onItemClick position: " + 0);
        final AddBookDialog dialog = new AddBookDialog(activity);
        // Inside the anonymous listener, this means the listener, so the view is captured as shelf
        // to reach its start methods.
        final LocalShelfView shelf = this;
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.add_book_from_local_txt:
                        dialog.cancel();
                        shelf.startLocalScan();
                        break;
                    case R.id.add_book_from_wifi_txt:
                        dialog.cancel();
                        shelf.startWifiImport();
                        break;
                }
            }
        });
    }

    /**
     * With write permission it starts the scan activity with request code 3. Without it, it
     * requests the permission with the same code 3, and onPermissionGranted(3) calls this method
     * again.
     */
    private void startLocalScan() {
        boolean value = PermissionUtils.hasPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        Logger.log(logger, "write permission:" + value);
        if (value) {
            Intent intent = new Intent(activity, XXSYScanLocalBookActivity.class);
            activity.startActivityForResult(intent, 3);
            ActivityTransition.enterTransition(activity);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    3);
        }
    }

    /**
     * Same pattern as startLocalScan but with request code 4. Once permitted it builds a
     * WifiTransferDialog with the activity and the LocalBook preferences.
     */
    private void startWifiImport() {
        boolean value = PermissionUtils.hasPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        Logger.log(logger, "write permission:" + value);
        if (value) {
            new WifiTransferDialog(activity, "WIFI", activity, prefs);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    4);
        }
    }

    /**
     * Goes on with the request that asked for the permission: 3 the device scan, 4 the Wi-Fi
     * transfer.
     */
    public void onPermissionGranted(int requestCode) {
        // Any code other than 3 or 4 is ignored.
        if (requestCode == 3) {
            startLocalScan();
        } else if (requestCode == 4) {
            startWifiImport();
        }
    }

    @Override
    protected void onMoreBooksClick() {
        // In edit mode only a hint is shown, so books4 and the checked maps stay as they are
        // during a selection.
        if (!isEditing) {
            onEmptyState();
        } else {
            ToastUtil.show(R.string.local_scan_editstate_hint);
        }
    }

    @Override
    protected void onBookLongClicked(View view, int position) {
        // Positions at or past books4.size() get no menu. This includes position size, which
        // onBookClicked treats as the add-book slot.
        if (position < books4.size()) {
            showBookLongClickDialog();
            Entity.Book book = books4.get(position);
            // Stored in the inherited field so that bindBookItem can attach it to clickBookList.
            // It must be created before bindBookItem runs.
            clickBookAdapter = new ClickBookAdapter(
                    activity,
                    longClickItems,
                    book,
                    position);
            bindBookItem(book);
        }
    }

    @Override
    protected void bindBookItem(Entity.Book book) {
        // Extension matching ignores case. Any other extension leaves the type label and cover
        // image as they were for the previously bound book.
        if ("txt".equalsIgnoreCase(book.expandedName)) {
            bookTypeText.setText("TXT");
            bookCoverImage.setImageResource(R.drawable.local_txt);
        } else if ("epub".equalsIgnoreCase(book.expandedName)) {
            bookTypeText.setText("EPUB");
            bookCoverImage.setImageResource(R.drawable.local_epub);
        } else if ("umd".equalsIgnoreCase(book.expandedName)) {
            bookTypeText.setText("UMD");
            bookCoverImage.setImageResource(R.drawable.local_umd);
        }
        // Author and last-chapter texts are blanked for local books.
        bookNameText.setText(NetworkUtil.formatTitle(book.Title));
        bookAuthorText.setText("");
        lastReadChapterText.setText("");
        clickBookList.setAdapter(clickBookAdapter);
    }

    @Override
    protected void onBookClicked(View view, int position) {
        Logger.info(logger, "Local onItemClick pos:" + position);
        // In edit mode a tap toggles the book's checkbox, stores the new state in the checked map
        // and moves the selected count by one. It then scans the map, and select-all is made
        // visible only if every index from 0 to size-1 is checked. Example: with 3 books and 0 and
        // 2 checked, tapping 1 lets the scan reach 3, so select-all becomes visible.
        if (isEditing) {
            // Position size is the add-book slot, which cannot be selected.
            if (position == books4.size()) {
                ToastUtil.show(R.string.local_scan_editstate_hint);
                return;
            }

            int index;
            if(isGridMode){
                BookShelfAdapter2.ViewHolder viewHolder = (BookShelfAdapter2.ViewHolder) view.getTag();
                viewHolder.checkBox.toggle();
                shelfLoader.setChecked(position, viewHolder.checkBox.isChecked());

                // Only the grid holder has a check image and cover shadow, and their selected
                // states are kept opposite to each other.
                viewHolder.checkImg.setSelected(viewHolder.checkBox.isChecked());
                viewHolder.coverShadow.setSelected(!viewHolder.checkBox.isChecked());
                changeSelectedBooksCount(viewHolder.checkBox.isChecked());

                for (index = 0; index < books4.size(); index++) {
                    if (!shelfLoader.getCheckedMap().get(index)) {
                        break;
                    }
                }
                if (index == books4.size()) {
                    ((XXSYMainActivity) activity).setSelectAllVisible(true);
                } else {
                    ((XXSYMainActivity) activity).setSelectAllVisible(false);
                }
            }else{
                BookshelfAdapter.ViewHolder viewHolder = (BookshelfAdapter.ViewHolder) view.getTag();
                viewHolder.checkBox.toggle();
                bookShelfHelper.setChecked(position, viewHolder.checkBox.isChecked());
                changeSelectedBooksCount(viewHolder.checkBox.isChecked());

                for (index = 0; index < books4.size(); index++) {
                    if (!bookShelfHelper.getCheckedMap().get(index)) {
                        break;
                    }
                }
                if (index == books4.size()) {
                    ((XXSYMainActivity) activity).setSelectAllVisible(true);
                } else {
                    ((XXSYMainActivity) activity).setSelectAllVisible(false);
                }
            }
        } else {
            // Outside edit mode, the add-book slot opens the chooser, and a book opens only if its
            // file still exists.
            if (position == books4.size()) {
                onEmptyState();
            } else {
                Entity.Book book = books4.get(position);
                if (FileUtils.exists(book.bookPath)) {
                    // The "open_anim" preference (default true) chooses the animated open in the
                    // main activity. The footer height is passed only while the recommend bar is
                    // visible; otherwise 0 is passed.
                    if (preferences.getBoolean("open_anim", true)) {
                        ((XXSYMainActivity) activity).startOpenBookAnim(
                                view,
                                position,
                                book,
                                true,
                                recommendContentLayout
                                        .getVisibility() == View.VISIBLE
                                        ? footerHeight
                                        : 0
                        );
                    } else {
                        goToRead(book);
                    }
                } else {
                    ToastUtil.show("此书已删除或损坏");
                }
            }
        }
    }

    /**
     * position here is the long-click menu row, not a shelf index: 0 opens the book's directory, 1
     * its bookmarks, and 2 asks to delete it. Rows 0 and 1 first check that the file exists.
     */
    @Override
    protected void onBookSelected(View view, int position, final Entity.Book book, int displayBookSize) {
        Logger.log(logger, "click item: " + longClickItems[position]);
        switch (position) {
            case 0:
                if (FileUtils.exists(book.bookPath)) {
                    openBookDirectory(book, "book_directory");
                } else {
                    ToastUtil.show("此书已删除或损坏");
                }
                break;
            case 1:
                if (FileUtils.exists(book.bookPath)) {
                    openBookDirectory(book, "book_mark");
                } else {
                    ToastUtil.show("此书已删除或损坏");
                }
                break;
            case 2:
                final BottomAlertDialog2 dialog = new BottomAlertDialog2(activity, -1, R.string.delete);
                dialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.bottom_alert_dialog_cancel:
                                dialog.cancel();
                                break;
                            case R.id.bottom_alert_dialog_confirm:
                                // The file is deleted only when the checkbox is ticked. removeBook
                                // runs in both cases, so on confirm the book always leaves the
                                // shelf.
                                if (dialog.isCheckBoxChecked()) {
                                    FileUtils.deleteFile(book.bookPath);
                                }
                                removeBook(book);
                                dialog.cancel();
                                break;
                        }
                    }
                });
                break;
        }
    }

    /**
     * Removes the shelf entry, the txt cache ("txt" in any case), the book record and the path's
     * preference key, committing each time. It then drops the book from books4 and sends the
     * remaining list to the activity.
     */
    private void removeBook(Entity.Book book) {
        bookManager.removeFromShelf(book);
        if ("txt".equalsIgnoreCase(book.expandedName)) {
            bookManager.clearTxtCache(book.bookPath);
        }
        bookManager.deleteBookRecord(book.bookPath);
        prefsEditor.remove(book.bookPath);
        prefsEditor.commit();
        // List.remove(Object) drops the first element equal to book, unlike the index-based
        // removal in the batch delete.
        books4.remove(book);
        ((XXSYMainActivity) activity).sendMessage(
                67108866, books4);
    }

    /**
     * Builds an explicit intent to XXSYLocalBookDirActivity. The action is "book_directory" or
     * "book_mark", and the extension, title and path go in the type, bookname and filename extras.
     */
    private void openBookDirectory(Entity.Book book, String bookDir) {
        Intent intent = new Intent();
        intent.setAction(bookDir);
        intent.putExtra("type", book.expandedName);
        if (book != null) {
            intent.putExtra("bookname", book.Title);
            intent.putExtra("filename", book.bookPath);
        }
        intent.setClass(activity, XXSYLocalBookDirActivity.class);
        activity.startActivity(intent);
        ActivityTransition.enterTransition(activity);
    }

    /**
     * Logs the title and opens the book through goToRead.
     */
    public void onBookRead(int rowIndex, Entity.Book book) {
        Logger.info(logger, "local: read:" + book.Title);
        goToRead(book);
    }

    /**
     * A null book is ignored. Otherwise it marks the path as opened and looks up a bookmark by
     * path and type. It starts ReadActivity only for types that DensityUtil.isTxtUmdEpub accepts;
     * other types are only logged.
     */
    private void goToRead(Entity.Book book) {
        if (book == null) {
            return;
        }
        Logger.log(logger, "goToRead-----book size: " + book.strLength);
        // isReading and markOpened run before the type check, so they take effect even when the
        // type is rejected.
        isReading = true;

        bookManager.markOpened(book.bookPath);
        String bookPath = book.bookPath;
        String fileType = book.expandedName;

        Entity.BookMarkInfo bookmark = BookMarkController.getBookMarkByArgs(bookPath,
                DensityUtil.getBookType(fileType), null);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ReadParams params = new ReadParams();
        if (DensityUtil.isTxtUmdEpub(fileType)) {
            // Without a bookmark the reader starts at progress "0" with chapter length "1". A
            // found bookmark replaces both values and also sets the chapter name and id.
            params.setProgress(String.valueOf(0));
            params.setChapterLength(String.valueOf(1));
            if (bookmark != null) {
                params.setChapterName(bookmark.chapterName);
                params.setChapterId(bookmark.chapterId);
                params.setProgress(bookmark.reaProgress);
                params.setChapterLength(bookmark.chapterContentLength);
            }
            params.setTitle(book.Title);
            params.setFilePath(book.bookPath);
            // File path and book path both receive the same book path.
            params.setBookPath(bookPath);
            params.setFileType(fileType);
            params.setExpandedName(fileType);
            params.setLastModifiedTime(book.lastModifiedTime);
            params.setLength(book.strLength);
            // putSerializable stores ReadParams under the key "params", so ReadParams must
            // implement Serializable.
            bundle.putSerializable("params", params);
            intent.putExtras(bundle);
            intent.setClass(activity, ReadActivity.class);
            activity.startActivity(intent);
            ActivityTransition.startTransition(activity);
        } else {
            Logger.error(logger, "goToRead------the file type is not txt,epub,umd");
        }
    }

    /**
     * Reloads the books in import mode and records the "bookshelf_local_go_top" analytics event.
     */
    public void onHideLoading() {
        setImportMode(true);
        UmengAnalytics.onEvent(activity, "bookshelf_local_go_top");
    }

    /**
     * Refreshes the layout mode, then redraws the current books4 through onBooksSelected, which
     * also cancels any loading dialog.
     */
    public void onLoadError() {
        updateViewMode();
        onBooksSelected(books4);
    }

    public void setRecommend(ArrayList<Entity.ShelfRecommend> recommends) {
        // The "bookshelf_recommend" preference (default false) hides the recommendation bar when
        // true.
        isRecommendHidden = preferences.getBoolean("bookshelf_recommend", false);
        recommendContentLayout.setVisibility(
                isRecommendHidden ? View.GONE : View.VISIBLE);
        if (!isRecommendHidden) {
            // Math.random() is below 1, so the cast index ranges from 0 to size-1. Example: with 4
            // entries, 0.6 gives 2.4, which casts to index 2.
            Entity.ShelfRecommend tempRecommend = recommends.get(
                    (int) (Math.random() * recommends.size()));
            // Shows the subtitle in brackets followed by the title. The chosen item is kept as the
            // layout's tag.
            recommendContentText.setText(
                    "【" + tempRecommend.SubTitle + "】" + tempRecommend.Title);
            recommendContentLayout.setTag(tempRecommend);
        }
    }

    /**
     * Sets only the flag and the visibility; it does not write the preference that setRecommend
     * reads.
     */
    public void setRecommendHidden(boolean hidden) {
        isRecommendHidden = hidden;
        recommendContentLayout.setVisibility(
                hidden ? View.GONE : View.VISIBLE);
    }

}
