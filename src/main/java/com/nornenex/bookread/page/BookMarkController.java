/*
 * Stores and looks up reading bookmarks in the local SQLite bookmark table. autoSaveBookMark
 * stamps the session user on a bookmark and uses queryBookMark to look for a row with the same
 * user, chapter, book and progress. Only when none exists does it write the bookmark with
 * insertBookMark, all inside one transaction. getBookMarkByArgs builds a query for one of several
 * bookmark types and copies the first matching row into a new BookMarkInfo. autoSaveBookMark and
 * getBookMarkByArgs lock the same class monitor, so a save and such a lookup do not run at the
 * same time.
 */
package com.nornenex.bookread.page;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.BookMarkTable;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.NetworkUtil;

public class BookMarkController {

    /**
     * 自动保存书签
     */
    public static void autoSaveBookMark(Activity activity,
                                        DatabaseHelper openHelper,
                                        Entity.BookMarkInfo info) {
        synchronized (BookMarkController.class) {
            if (info == null) {
                Log.e("BookMarkController", "autoSaveBookMark--->保存书签出错！info is null");
                return;
            }
            // The stored user id comes from the current session and replaces any value the caller
            // set.
            info.userId = Integer.valueOf(UserSession.getUserId());
            Log.i("BookMarkController", "autoSaveBookMark--->保存书签：" + info.toString());
            SQLiteDatabase db = null;
            try {
                db = openHelper.getWritableDatabase();
                db.beginTransaction();// 开始事务
                // 首先查询数据库，看是否已经存在书签,避免多次保存
                Entity.BookMarkInfo bm = queryBookMark(db, Integer.valueOf(UserSession.getUserId()),
                        info.chapterId, info.bookId,
                        info.reaProgress == null ? 0 : Integer.valueOf(info.reaProgress));
                // The lookup above parses reaProgress as an integer, with null counting as 0, so
                // progress "37" matches a stored percent1 of 37. A non-numeric value throws and is
                // caught below, and the transaction ends without being marked successful, so
                // nothing is saved.
                if (bm != null) {
                    Log.e("BookMarkController", "autoSaveBookMark--->书签已经存在");
                } else {
                    long insert = insertBookMark(db, info);
                    if (insert > -1) {
                        Log.e("BookMarkController", "autoSaveBookMark--->自动保存书签成功");
                    } else {
                        Log.e("BookMarkController", "autoSaveBookMark--->自动保存书签出错");
                    }
                }
                // Reached after either branch, including an insert that returned -1; an exception
                // skips it, so endTransaction then rolls back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // inTransaction covers the case where beginTransaction threw; the database is
                // closed only after the transaction has ended.
                if (db != null && db.inTransaction()) {
                    db.endTransaction();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
    }



    /***
     * 查询要插入的书签是否存在
     */
    public static Entity.BookMarkInfo queryBookMark(SQLiteDatabase db, int userid, String chapterid, String bookid, int percent1) {
        // Matches all four columns with bound arguments; the user id goes through
        // NetworkUtil.formatId and progress is passed as its decimal string.
        Entity.BookMarkInfo info = new Entity.BookMarkInfo();
        Cursor cursor = db.rawQuery(BookMarkTable.selectAllBookmarksSql
                        + " where userid=? and chapterid=? and bookid=? and percent1=?",
                new String[]{NetworkUtil.formatId(userid), chapterid, bookid,
                        Integer.toString(percent1)});
        // No rows gives null rather than an empty object; otherwise only the first row is read
        // into the fresh BookMarkInfo.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        if (cursor != null) {
            info = readBookMark(cursor, info);
        }
        cursor.close();
        return info;
    }

    /**
     * 将书签写入数据库
     */
    public static long insertBookMark(SQLiteDatabase db, Entity.BookMarkInfo mark) {

        // Every field comes straight from the given bookmark, including type and flag, so the
        // caller decides what kind of bookmark is written.
        ContentValues values = new ContentValues();
        values.put("userid", mark.userId);
        values.put("chapterid", mark.chapterId);
        values.put("chaptername", mark.chapterName);
        values.put("bookid", mark.bookId);
        values.put("percent1", mark.reaProgress);
        values.put("percent2", mark.chapterContentLength);
        values.put("percent", mark.percent);
        // Seconds since the epoch, stored as text after integer division: 5999 ms becomes "5".
        values.put("create_time", "" + System.currentTimeMillis() / 1000);
        values.put("type", mark.type);
        values.put("flag", mark.flag);// 1为正常书签 2为自动书签
        values.put("filename", mark.fileName);
        values.put("reference", mark.reference);

        // Returns the new row id, or -1 when SQLite reports an error.
        return db.insert(BookMarkTable.tableName, null, values);
    }

    /**
     * read bookmark from cursor
     */
    public static Entity.BookMarkInfo readBookMark(Cursor cursor, Entity.BookMarkInfo info) {
        // Reads only the current row; fields it does not set, such as fileName and flag, keep
        // whatever the passed info already held.
        info.userId = (cursor.getInt(cursor
                .getColumnIndex("userId")));
        // Chapter and book ids are read as integers and turned back into strings, so they come
        // back in plain decimal form.
        info.chapterId =
                (cursor.getInt(cursor
                        .getColumnIndex("chapterid"))) + "";
        info.chapterName =
                (cursor.getString(cursor
                        .getColumnIndex("chaptername")));
        info.bookId =
                (cursor.getInt(cursor
                        .getColumnIndex("bookid"))) + "";
        info.percent =
                (cursor.getString(cursor
                        .getColumnIndex("percent")));
        info.reaProgress =
                (cursor.getString(cursor
                        .getColumnIndex("percent1")));
        info.chapterContentLength =
                (cursor.getString(cursor
                        .getColumnIndex("percent2")));
        info.type =
                (cursor.getString(cursor
                        .getColumnIndex("type")));
        info.createTime =
                (cursor.getString(cursor
                        .getColumnIndex("create_time")));
        info.reference =
                (cursor.getString(cursor
                        .getColumnIndex("reference")));
        return info;
    }



    /**
     * 查询指定的书签是否存在
     *
     * @param bookid type=1时为书的id号，type=3时为文件名或书的id号，type=7、8、9时为文件名
     * @param type   书签类型
     * @param args   type=1时的用户id
     * @return 查询到的第一条书签，不存在或出错时返回null
     */
    public synchronized static Entity.BookMarkInfo getBookMarkByArgs(String bookid, String type,
                                                              String args) {

        String sql;
        // Stays null for branches that put their values directly into the SQL text.
        String[] sqlArgs = null;

        DatabaseHelper openHelper = AppManager.getDatabaseHelper();

        // Type 1 looks up the automatic bookmark, flag 2, for a book and user, and args "0"
        // selects rows with userId 0. Both values are parsed with Integer.valueOf before being
        // joined into the SQL, so only numbers reach the text. A non-numeric value throws out of
        // the method, because this branch is outside any try.
        if ("1".equals(type)) {
            String typeSql = "0".equals(args) ? " and (userId=0)" : " and userId = "
                    + Integer.valueOf(args);
            sql = "select * from BOOKMARK where type = '1' and bookid = "
                    + Integer.valueOf(bookid) + typeSql + " and flag = "
                    + "'" + 2 + "'";
        } else if ("3".equals(type)) {
            try {
                // A name with an underscore after its first character matches by prefix: "abc_12"
                // becomes the pattern "abc_%". Otherwise the whole value must parse as a book id,
                // and a parse failure returns null.
                int indexOf = bookid.lastIndexOf("_");
                if (indexOf > 0) {
                    sql = "select * from BOOKMARK where type = '3' and filename like ?";
                    sqlArgs = new String[]{bookid.substring(0, indexOf + 1) + "%"};
                } else {
                    sql = "select * from BOOKMARK where type = '3' and bookid = " + Integer.valueOf(bookid);
                }

            } catch (Exception e) {
                Log.e("BookMarkController", "getBookMarkByArgs--->type =3 arg err = " + bookid);
                return null;
            }
        } else if ("7".equals(type) || "8".equals(type)
                || "9".equals(type)) {
            // Types 7, 8 and 9 look up the automatic bookmark by exact file name, which is bound
            // as an argument; the type text can only be one of the three literals checked above.
            sql = "select * from BOOKMARK where type = '" + type + "' and flag = "
                    + "'" + 2 + "' and filename = ?";
            sqlArgs = new String[]{bookid};
        } else {
            Log.e("BookMarkController", "getBookMarkByArgstype----> 类型不正确" + type);
            return null;
        }

        Cursor cursor = null;
        Entity.BookMarkInfo bookInfo = null;
        try {
            // Any query or read error is logged and turns the result into null; the finally block
            // closes the cursor on every path.
            cursor = openHelper.getReadableDatabase().rawQuery(
                    sql, sqlArgs);
            if (cursor.getCount() > 0) {
                bookInfo = new Entity.BookMarkInfo();
                cursor.moveToFirst();
                // Only the first row is copied; userId and flag are not read, so those fields keep
                // their defaults.
                bookInfo.bookId = cursor
                        .getString(cursor
                                .getColumnIndex("bookid"));
                bookInfo.fileName = cursor
                        .getString(cursor
                                .getColumnIndex("filename"));
                bookInfo.chapterId = cursor
                        .getString(cursor
                                .getColumnIndex("chapterid"));
                bookInfo.type = cursor
                        .getString(cursor
                                .getColumnIndex("type"));
                bookInfo.reaProgress = cursor
                        .getString(cursor
                                .getColumnIndex("percent1"));
                bookInfo.chapterContentLength = cursor
                        .getString(cursor
                                .getColumnIndex("percent2"));
                bookInfo.percent = cursor
                        .getString(cursor
                                .getColumnIndex("percent"));
                bookInfo.chapterName = cursor
                        .getString(cursor
                                .getColumnIndex("chaptername"));
                bookInfo.createTime = cursor
                        .getString(cursor
                                .getColumnIndex("create_time"));
                bookInfo.reference = cursor
                        .getString(cursor
                                .getColumnIndex("reference")
                        );
            }
        } catch (Exception e) {
            e.printStackTrace();
            bookInfo = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookInfo;
    }
}
