/*
 * Supplies the local-book screen with books from the database and adds files received over Wi-Fi.
 * loadBooks reads the database on a background thread. On the first load that finds books, it
 * rewrites stored "/mnt/sdcard" paths to the current external storage path, then hands the list to
 * the UI thread, and the LOAD_LOCAL_DATA message reaches the listener through handleMessage.
 * loadWifiBook turns a received path into a book, puts it at the front of the same localBooks
 * list, stores it in the database and marks its path in the "LocalBook" preferences. Both paths
 * share localBooks and one preferences editor.
 */
package com.nornenex.bookshelf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookshelf.views.BookSelectionListener;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地书界面的数据加载器，包括：
 * <ol>
 *     <li>从数据库加载本地书</li>
 *     <li>导入通过Wi-Fi传输接收的本地书</li>
 * </ol>
 */
public class LocalBookPresenter extends BasePresenter implements LoadCallback {
    private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return LocalBookPresenter.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Instance constants: the only message code this class sends and handles is LOAD_LOCAL_DATA,
     * the base plus 1.
     */
    private final int LOAD_LOCAL_DATA_REQ = 0x4040000;
    public final int LOAD_LOCAL_DATA = LOAD_LOCAL_DATA_REQ + 0x1;

    private BookSelectionListener listener;
    /**
     * Makes the first loadBooks call load even with isRefresh false; after it, only refresh calls
     * reload.
     */
    private boolean firstLoad = true;
    private ArrayList<Entity.Book> localBooks;
    private Activity activity;

    private SharedPreferences preferences;
    /**
     * One editor is created in the constructor and used by both loadWifiBook and the background
     * loop in loadLocalBooks. Its keys are book paths.
     */
    private SharedPreferences.Editor editor;

    public LocalBookPresenter(BookSelectionListener listener, Activity context) {
        this.listener = listener;
        this.activity = context;
        if (null == localBooks) {
            localBooks = new ArrayList<>();
        }
        preferences = activity.getSharedPreferences("LocalBook", 0);
        editor = preferences.edit();
    }

    /**从数据库读取书籍信息 */
    @Override
    public void loadBooks(boolean isRefresh) {
        if (firstLoad || isRefresh) {
            firstLoad = false;
            loadLocalBooks();
        }
    }
    @Override
    public void loadWifiBook(String path) {
        Logger.debug(LOG_CONFIG, "loadWifiBookRsp: path:" + path);
        // A null or empty path shows the failure toast, and nothing is added or stored.
        if (TextUtils.isEmpty(path) || path.length() <= 0) {
            ToastUtil.show(R.string.accept_failed);
            return;
        }

        File file = new File(path);
        String filename = file.getName();
        String fileFormat = FileUtils.getFileExtension(filename);
        Entity.ScanItem item = new Entity.ScanItem();

        // The extension is compared exactly with "txt", "epub" and "umd", giving formats 0, 1 and
        // 2. Any other extension shows the unsupported-type toast and returns before anything is
        // stored.
        if ("txt".equals(fileFormat)) {
            Logger.info(LOG_CONFIG, "txt");
            item.format = 0;
            item.expandName = "txt";
        } else if ("epub".equals(fileFormat)) {
            Logger.info(LOG_CONFIG, "epub");
            item.format = 1;
            item.expandName = "epub";
        } else if ("umd".equals(fileFormat)) {
            Logger.info(LOG_CONFIG, "umd");
            item.format = 2;
            item.expandName = "umd";
        } else {
            Logger.error(LOG_CONFIG, "invalid format.");
            ToastUtil.show(R.string.not_support_type);
            return;
        }
        item.path = path;
        item.date = file.lastModified();
        item.fileLength = file.length();

        item.fileName = file.getName();
        item.imported = true;
        Entity.Book book = new Entity.Book();
        book.Title = item.fileName;
        book.expandedName = item.expandName;
        book.bookPath = item.path;

        // Words holds the file size in bytes as text, so a 2048-byte file gives "2048".
        book.Words = "" + item.fileLength;
        book.isImported = 1;
        book.progress = -1;
        book.InsertTime = "" + System.currentTimeMillis();
        book.lastModifiedTime = item.date;

        // The new book goes to index 0, so it is listed before the books already loaded.
        localBooks.add(0, book);

        AppManager.getWeakHandler().insertBook(book);

        // Marks the path true under the same path keys that loadLocalBooks rewrites.
        editor.putBoolean(path, true);
        editor.commit();

        listener.onBooksSelected(localBooks);
        ToastUtil.show(R.string.accept_success);
    }
    /**
     * 处理回到UI线程的消息。
     * 本类只需要处理LOAD_LOCAL_DATA标记的消息
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == LOAD_LOCAL_DATA) {
            Logger.info(LOG_CONFIG, "onHandleMessage: LOAD_LOCAL_DATA");
            // The list from the message is passed on as is; it is the presenter's own localBooks,
            // not a copy.
            ArrayList obj = (ArrayList)msg.obj;
            listener.onBooksSelected(obj);
        }
    }

    private void loadLocalBooks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Entity.Book> list = AppManager
                        .getWeakHandler().loadBooks(0);
                // A null or empty result still clears the first-load flag, so the path rewrite
                // runs only if that first load finds books.
                if (null != list && list.size() > 0) {
                    if (isLocalFirstLoad()) {
                        setLocalFirstLoad(false);
                        for (int i = 0; i < list.size(); i++) {
                            String path = list.get(i).bookPath;
                            // For each book, the old path key is removed and the rewritten path is
                            // marked true. updateBook receives the book and its old path. For
                            // example, if external storage were /storage/emulated/0,
                            // "/mnt/sdcard/a.txt" would become "/storage/emulated/0/a.txt".
                            editor.remove(path);
                            list.get(i).bookPath = path.replace(
                                    "/mnt/sdcard",
                                    Environment.getExternalStorageDirectory()
                                            .getPath());
                            Logger.info(LOG_CONFIG, "localbook path:"
                                    + list.get(i).bookPath
                                    + "; path:" + path);
                            editor.putBoolean(list.get(i).bookPath, true);
                            AppManager.getWeakHandler().updateBook(
                                    list.get(i), path);
                            // Changes are committed after each book, so every rewritten entry is
                            // written before the next one.
                            editor.commit();
                        }
                    }
                } else {
                    setLocalFirstLoad(false);
                }
                // localBooks is changed only on the UI thread, after the background read is done.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null result leaves the previous localBooks contents in
                        // place; the message is sent either way.
                        if (null != list && list.size() > 0) {
                            localBooks.clear();
                            localBooks.addAll(list);
                        }
                        sendMessage(LOAD_LOCAL_DATA, localBooks);
                    }
                });
            }
        }).start();
    }

    /**
     * The first-load flag lives in a separate preferences file, "book_local_first", apart from the
     * per-path keys.
     */
    private void setLocalFirstLoad(boolean firstLoad) {
        SharedPreferences prefer = activity.getSharedPreferences(
                "book_local_first", 0);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putBoolean("book_local_first_load", firstLoad);
        editor.commit();
    }

    /**
     * Defaults to true, so the path rewrite is pending until setLocalFirstLoad(false) has been
     * stored.
     */
    private boolean isLocalFirstLoad() {
        SharedPreferences prefer = activity.getSharedPreferences(
                "book_local_first", 0);
        return prefer.getBoolean("book_local_first_load", true);
    }
}
