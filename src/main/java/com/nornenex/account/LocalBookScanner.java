package com.nornenex.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.bookshelf.XXSYBookShelfFragment;
import com.nornenex.filemanager.jni.JNIScanDirCallback;
import com.nornenex.filemanager.jni.ScanTool;
import com.nornenex.util2.AppUpdater;

import java.util.ArrayList;

/**
 * Two jobs of the main screen and the personal center: scan() scans the device for local books
 * and puts the new ones on the local shelf, as XXSYScanLocalBookActivity does for the books a
 * user picks; startUpdate() is the app update check of AppUpdater.
 */
public class LocalBookScanner {
    private static final Logger.LogConfig LOG_TARGET = new Logger.LogConfig() {
        @Override
        public String tag() {
            return LocalBookScanner.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private final Activity activity;

    public LocalBookScanner(Activity activity) {
        this.activity = activity;
    }

    public void startUpdate() {
        new AppUpdater(activity).checkUpdate();
    }

    /**
     * Without read and write storage permission it asks for them with request code 0, whose
     * result the main screen answers by calling scan() again. Otherwise the scan runs off the UI
     * thread; every book not imported before is marked in the "LocalBook" preferences, inserted
     * as a local book, and the shelf is told to refresh its local view.
     */
    public void scan() {
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                || !PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanFiles();
            }
        }).start();
    }

    private void scanFiles() {
        final SharedPreferences bookPrefs = activity.getSharedPreferences("LocalBook",
                Context.MODE_PRIVATE);
        final ArrayList<Book> books = new ArrayList<Book>();
        try {
            ScanTool s = new ScanTool(new JNIScanDirCallback() {

                @Override
                public void onScanStart() {
                    Logger.debug(LOG_TARGET, "JNIScanDirCallback: onScanStart");
                    books.clear();
                }

                @Override
                public void onScanEnd() {
                    Logger.debug(LOG_TARGET, "JNIScanDirCallback: onScanEnd, new books: " + books.size());
                }

                // Same argument reading as XXSYScanLocalBookActivity: date before file length.
                @Override
                public void onFind(String path, String fileName, String pingyin, int typeNum,
                        long date, long fileLength) {
                    Logger.info(LOG_TARGET, "path:" + path + ";fileName:" + fileName);
                    if (bookPrefs.getBoolean(path, false)) {
                        return;
                    }
                    Book book = new Book();
                    book.Title = fileName;
                    if (fileName.endsWith("txt")) {
                        book.expandedName = "txt";
                    } else if (fileName.endsWith("epub")) {
                        book.expandedName = "epub";
                    } else if (fileName.endsWith("umd")) {
                        book.expandedName = "umd";
                    } else {
                        Logger.error(LOG_TARGET, "invalid format.");
                    }
                    book.bookPath = path;
                    book.strLength = "" + fileLength;
                    book.isImported = 1;
                    book.progress = -1;//标记本地书籍未阅读时
                    book.InsertTime = "" + System.currentTimeMillis();
                    book.lastModifiedTime = date;
                    books.add(book);
                }
            });
            s.scanPath(FileUtils.getScanRoot());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (books.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = bookPrefs.edit();
        for (Book book : books) {
            editor.putBoolean(book.bookPath, true);
        }
        editor.commit();
        AppManager.getWeakHandler().insertLocalBooks(books);
        Message msg = Message.obtain();
        msg.what = XXSYBookShelfFragment.MSG_UPDATE_LOCAL_VIEW_RSP;
        MessageBus.send(msg);
    }
}
