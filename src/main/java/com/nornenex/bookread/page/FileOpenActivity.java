/*
 * Opens a local book file that another app hands over with a VIEW intent. The file name is taken
 * from the path, and the extension must be txt, epub or umd, in any case. A book entry is built
 * from the file's size and modification time and added to the book manager once per path. Any
 * stored bookmark for the path is looked up, then ReadActivity is started with the resulting
 * ReadParams and this activity finishes. Any exception in this chain is printed and swallowed.
 */
package com.nornenex.bookread.page;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.thirdplatform.share.StatsAgent;

import java.io.File;

public class FileOpenActivity extends Activity {
    /**
     * If the intent has no data URI, the call throws here and onCreate catches it.
     */
    private void handleViewIntent(Intent intent) throws Exception {
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            String fileName = null;
            String fileUrl = intent.getData().getPath();

            if (fileUrl != null && !fileUrl.equals("")) {
                // The name is the text after the last slash, e.g. "/sdcard/a/b.TXT" gives "b.TXT".
                fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
            }

            if (fileUrl != null && !fileUrl.equals("")) {
                String lowerUrl = fileUrl.toLowerCase();
                // The check lowercases the path, so "b.TXT" is accepted. The activity finishes
                // only on this branch.
                if (lowerUrl.endsWith(".txt") || lowerUrl.endsWith(".epub") || lowerUrl.endsWith(".umd")) {
                    openBook(fileUrl, fileName);
                    finish();
                }
            }

        }
    }

    /**
     * The "LocalBook" preferences act as a set of paths already imported. The book manager gets a
     * path only the first time it is seen, and commit runs only in that case.
     */
    private void saveBook(Entity.Book book) {
        SharedPreferences prefs = getSharedPreferences("LocalBook", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean(book.bookPath, false)) {
            editor.putBoolean(book.bookPath, true);
            AppManager.getBookManager().addBook(book);
            editor.commit();
        }
    }

    private void openBook(String fileUrl, String fileName) {
        try {
            Entity.Book book = new Entity.Book();
            book.Title = fileName;
            book.bookPath = fileUrl;
            book.isImported = 1;
            book.progress = -1;
            book.InsertTime = "" + System.currentTimeMillis();
            File file = new File(fileUrl);
            book.strLength = "" + file.length();
            book.lastModifiedTime = file.lastModified();
            // Takes the text after the last dot in lower case, so "b.TXT" gives "txt". A name with
            // no dot gives the whole name.
            book.expandedName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
            saveBook(book);
            // A bookmark saved under the same path and type code lets the reader resume where it
            // left off.
            Entity.BookMarkInfo bookMark = BookMarkController.getBookMarkByArgs(book.bookPath,
                    DensityUtil.getTypeCode(book.expandedName), null);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            ReadParams readParams = new ReadParams();
            // When the format check fails, the method returns without starting the reader; the
            // caller still finishes the activity.
            if (!DensityUtil.isSupported(book.expandedName)) {
                return;
            }

            // A book with no bookmark opens at progress 0 with a chapter length of 1. A bookmark
            // replaces the chapter id, progress and length.
            readParams.setProgress(String.valueOf(0));
            readParams.setChapterLength(String.valueOf(1));

            if (bookMark != null) {
                readParams.setChapterId(bookMark.chapterId);
                readParams.setProgress(bookMark.reaProgress);
                readParams.setChapterLength(bookMark.chapterContentLength);
            }
            readParams.setTitle(book.Title);
            readParams.setBookPath(book.bookPath);
            readParams.setFilePath(book.bookPath);
            readParams.setFormat(book.expandedName);
            readParams.setExpandedName(book.expandedName);
            readParams.setModifiedTime(book.lastModifiedTime);
            readParams.setFileLength(book.strLength);
            // ReadActivity reads the params from the "params" extra as a Serializable.
            bundle.putSerializable("params", readParams);
            intent.putExtras(bundle);
            intent.setClass(this, ReadActivity.class);
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
            try {
                handleViewIntent(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onPageStart(this);
        StatsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPageEnd(this);
        StatsAgent.onPause(this);
    }
}
