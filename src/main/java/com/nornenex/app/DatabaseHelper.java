/*
 * Stores the reader's local data in one SQLite database: book rows with their collected and
 * history flags, folders, chapter directories, bookmarks, notices, local files, txt catalogues and
 * reading-time records. Nearly all reads and writes go through openDatabase, which opens and
 * caches a single writable handle on first use, so the transactions begun by the batch methods
 * also cover the helper calls they make inside their loops. The fill methods map cursor rows into
 * Entity objects and the put methods map objects back into ContentValues, and many writers update
 * first and insert only when no row changed. Chapter text lives outside the database as encoded
 * files under CHAPTER_CACHE_DIR/bookId/chapterId, which the chapter and cleanup methods read, test
 * or delete alongside the rows. The last part of the class is a set of short aliases that forward
 * to these methods.
 */
package com.nornenex.app;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.account.UserSession;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;
import com.nornenex.util.PathConstants;
import com.nornenex.app.webservice.Entity;
import com.nornenex.thirdplatform.share.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most table names and SQL text come from BookMarkTable; the methods here append where clauses and
 * ordering fragments to that text and pass the values as bind arguments, or build ContentValues
 * for the insert, update and delete helpers of SQLiteDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * 数据库名称
     */
    private static final String DB_NAME = "nornenex";
    /**
     * Passed to SQLiteOpenHelper together with DB_NAME; when an existing database file has a lower
     * version, the platform calls onUpgrade before the handle is returned.
     */
    private static final int DB_VERSION = 11;
    /**
     * Kept for openDatabase, for findChapter when it builds a helper, and for the UserSession and
     * ErrorReporter calls that need a Context.
     */
    private Context context;

    /**
     * Shared writable handle returned by openDatabase; null until the first call and again after
     * close().
     */
    private SQLiteDatabase database;
    /**
     * Helper built by openDatabase; findChapter reuses it, or builds one, to reach a writable
     * database when the cached handle reports that it is closed.
     */
    private DatabaseHelper dbHelper;
    /**
     * Logging settings passed to each Logger call in this class: level 0 and the class's simple
     * name as the tag.
     */
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return DatabaseHelper.class.getSimpleName();
        }
    };

    /**
     * Only registers the name, version and default cursor factory (null) with the platform helper;
     * no database is opened until a method calls openDatabase.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Called by the platform when the database file is first created; the tables are built by
     * createTables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Reruns the same create statements whatever the old and new versions are; no table is dropped
     * or altered here, so the outcome depends on how those statements treat tables that already
     * exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * The first call builds a second helper on the same context and caches its writable database;
     * later calls return that same object. Because the handle is shared, a transaction begun
     * through it also covers the work of later openDatabase calls on the same thread, which is how
     * the batch methods include nested helpers. An open failure from getWritableDatabase reaches
     * the caller.
     */
    private SQLiteDatabase openDatabase() {
        if (this.database == null) {
            dbHelper = new DatabaseHelper(context);
            this.database = dbHelper.getWritableDatabase();
        }
        return this.database;
    }

    /**
     * Closes only the handle cached by openDatabase and clears the field, so the next openDatabase
     * call opens a fresh one; a second call finds null and does nothing.
     */
    @Override
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * The nine create statements run in a fixed order inside one try: the first one that throws
     * skips all that follow, and the SQLException is reported through ErrorReporter rather than
     * rethrown, so onCreate returns normally.
     */
    private void createTables(SQLiteDatabase db) {
        try {
            db.execSQL(BookMarkTable.createBookTableSql);
            db.execSQL(BookMarkTable.createChapterTableSql);
            db.execSQL(BookMarkTable.createBookmarkTableSql);
            db.execSQL(BookMarkTable.createNoticeTableSql);
            db.execSQL(BookMarkTable.createFolderTableSql);
            db.execSQL(BookMarkTable.createLocalBookTableSql);
            db.execSQL(BookMarkTable.createTxtCatalogTableSql);
            db.execSQL(BookMarkTable.createFontTableSql);
            db.execSQL(BookMarkTable.createReadTimeTableSql);
        } catch (SQLException e) {
            ErrorReporter.reportError(context, "DatabaseHelper------>create tables failed----->" + e.getMessage());
        }
    }

    /**
     * Copies the row at the cursor's current position into book and returns the same object. The
     * undone, clickLastUpdateTime and insertTime columns are read only when the result set
     * contains them, because getColumnIndex returns -1 for a missing column; every other column
     * named here must be selected by any query whose rows are passed in.
     */
    public static Entity.Book fillBook(Cursor rs, Entity.Book book) {
        book.Id = rs.getString(rs.getColumnIndex("bookid"));
        book.Author = rs.getString(rs.getColumnIndex("authorName"));
        book.AuthorId = rs.getString(rs.getColumnIndex("authorId"));
        book.ClassName = rs.getString(rs.getColumnIndex("className"));
        book.ClassId = rs.getInt(rs.getColumnIndex("classId"));
        book.cover = rs.getInt(rs.getColumnIndex("cover"));
        if (rs.getColumnIndex("undone") >= 0) {
            book.Status = rs.getString(rs.getColumnIndex("undone"));
        }
        book.intro = rs.getString(rs.getColumnIndex("intro"));
        book.UpdateTime = rs.getString(rs.getColumnIndex("lastUpdateTime"));
        if (rs.getColumnIndex("clickLastUpdateTime") >= 0) {
            book.clickLastUpdateTime = rs.getString(rs.getColumnIndex("clickLastUpdateTime"));
        }
        book.readTime = rs.getString(rs.getColumnIndex("readTime"));
        book.Title = rs.getString(rs.getColumnIndex("bookName"));
        book.userId = rs.getInt(rs.getColumnIndex("userId"));
        book.lastReadChapterId = rs.getString(rs.getColumnIndex("lastreadchapterid"));
        book.isCollect = rs.getInt(rs.getColumnIndex("iscollect"));
        if (rs.getColumnIndex("insertTime") >= 0) {
            book.InsertTime = rs.getString(rs.getColumnIndex("insertTime"));
        }
        book.isHistory = rs.getInt(rs.getColumnIndex("ishistory"));
        book.folderId = rs.getString(rs.getColumnIndex("folderId"));
        book.folderName = rs.getString(rs.getColumnIndex("folderName"));
        book.ChapterId = rs.getString(rs.getColumnIndex("latestChapterId"));
        book.ChapterName = rs.getString(rs.getColumnIndex("latestChapter"));
        book.Vip = rs.getInt(rs.getColumnIndex("vip"));
        return book;
    }

    /**
     * Maps a chapter row: rollId becomes VolumeId and prevId and nextId become the link ids.
     * Content, purchase state, update time and read state are not read here; findChapter adds
     * Content from the cache file.
     */
    private Entity.Chapter fillChapter(Cursor rs, Entity.Chapter chapter) {
        chapter.Id = rs.getString(rs.getColumnIndex("chapterid"));
        chapter.BookId = rs.getString(rs.getColumnIndex("bookId"));
        chapter.Title = rs.getString(rs.getColumnIndex("chapterName"));
        chapter.VolumeId = rs.getInt(rs.getColumnIndex("rollId"));
        chapter.ChapterSort = rs.getInt(rs.getColumnIndex("chapterSort"));
        chapter.PreviousId = rs.getString(rs.getColumnIndex("prevId"));
        chapter.NextId = rs.getString(rs.getColumnIndex("nextId"));
        chapter.IsVip = rs.getInt(rs.getColumnIndex("isVip"));
        chapter.IsChanging = rs.getInt(rs.getColumnIndex("isChanging"));
        return chapter;
    }

    /**
     * Column percent1 fills reaProgress and percent2 fills chapterContentLength, the same pairing
     * insertBookmarkWithFile writes back, so a bookmark survives a save and reload with those two
     * values in place.
     */
    public static Entity.BookMarkInfo fillBookMarkInfo(Cursor rs, Entity.BookMarkInfo info) {
        info.userId = rs.getInt(rs.getColumnIndex("userId"));
        info.chapterId = rs.getString(rs.getColumnIndex("chapterid"));
        info.chapterName = rs.getString(rs.getColumnIndex("chaptername"));
        info.bookId = rs.getString(rs.getColumnIndex("bookid"));
        info.percent = rs.getString(rs.getColumnIndex("percent"));
        info.reaProgress = rs.getString(rs.getColumnIndex("percent1"));
        info.chapterContentLength = rs.getString(rs.getColumnIndex("percent2"));
        info.type = rs.getString(rs.getColumnIndex("type"));
        info.flag = rs.getString(rs.getColumnIndex("flag"));
        info.createTime = rs.getString(rs.getColumnIndex("create_time"));
        info.fileName = rs.getString(rs.getColumnIndex("filename"));
        info.reference = rs.getString(rs.getColumnIndex("reference"));
        return info;
    }

    /**
     * userId is read as an int and kept as its decimal string, so 42 comes back as "42"; bookids
     * is copied as the stored string without parsing.
     */
    public static Entity.BookFolder fillBookFolder(Cursor rs, Entity.BookFolder folder) {
        folder.folderName = rs.getString(rs.getColumnIndex("folderName"));
        folder.userId = "" + rs.getInt(rs.getColumnIndex("userId"));
        folder.userName = rs.getString(rs.getColumnIndex("userName"));
        folder.childCount = rs.getInt(rs.getColumnIndex("childCount"));
        folder.bookIds = rs.getString((rs.getColumnIndex("bookids")));
        return folder;
    }

    /**
     * Reads a local-file row: _id becomes Id, the length column fills both Words and strLength,
     * and insertTime is read as a long and kept as its decimal string, the form insertLocalBooks
     * parses back with Long.valueOf.
     */
    public static Entity.Book fillLocalBook(Cursor rs, Entity.Book book) {
        book.Id = rs.getString(rs.getColumnIndex("_id"));
        book.userId = rs.getInt(rs.getColumnIndex("userId"));
        book.Title = rs.getString(rs.getColumnIndex("bookName"));
        book.expandedName = rs.getString(rs.getColumnIndex("expandedName"));
        book.bookPath = rs.getString(rs.getColumnIndex("bookPath"));
        book.Words = rs.getString(rs.getColumnIndex("length"));
        book.progress = rs.getInt(rs.getColumnIndex("progress"));
        book.isImported = rs.getInt(rs.getColumnIndex("isImported"));
        book.InsertTime = "" + rs.getLong(rs.getColumnIndex("insertTime"));
        book.lastModifiedTime = rs.getLong(rs.getColumnIndex("lastModifiedTime"));
        book.strLength = rs.getString(rs.getColumnIndex("length"));
        return book;
    }

    // Folder
    public final List<Entity.BookFolder> queryFolders(String userId) {
        // Binds the user id to whereUserIdSql and maps each row through fillBookFolder; no rows
        // gives an empty list rather than null.
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectFolderSql + BookMarkTable.whereUserIdSql + BookMarkTable.orderByIdDescSql,
                new String[]{userId});
        List<Entity.BookFolder> folders = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return folders;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.BookFolder f = new Entity.BookFolder();
            fillBookFolder(cursor, f);
            folders.add(f);
            cursor.moveToNext();
        }
        cursor.close();
        return folders;
    }

    /**
     * The three bind values fill whereCollectUserFolderSql in this order: the collected flag "1",
     * then the user id, then the folder name; queryBooksByFolder and queryUnsortedBooks bind in
     * the same order. No rows gives an empty list.
     */
    public ArrayList<Entity.Book> queryBooksInFolder(String name, String userID) {
        Cursor cursor = openDatabase().rawQuery(BookMarkTable.selectAllBooksSql
                        + BookMarkTable.whereCollectUserFolderSql,
                new String[]{"1", userID, name});
        ArrayList<Entity.Book> books = new ArrayList<>();
        if (0 >= cursor.getCount()) {
            cursor.close();
            return books;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.Book b = new Entity.Book();
            fillBook(cursor, b);
            books.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return books;
    }

    /**
     * Shared by insertFolder and insertFolders so both write the same five columns.
     */
    private void putFolderValues(Entity.BookFolder folder, ContentValues values) {
        values.put("folderName", folder.folderName);
        values.put("userId", folder.userId);
        values.put("userName", folder.userName);
        values.put("childCount", folder.childCount);
        values.put("bookids", folder.bookIds);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public final long insertFolder(Entity.BookFolder folder) {
        ContentValues values = new ContentValues();
        putFolderValues(folder, values);
        return openDatabase().insert(BookMarkTable.folderTable, null, values);
    }

    /**
     * Inserts the whole list in one transaction on the shared handle; a null or empty list returns
     * before any transaction begins.
     */
    public final void insertFolders(ArrayList<Entity.BookFolder> folders) {
        if (folders == null || folders.size() <= 0) {
            return;
        }
        try {
            openDatabase().beginTransaction();
            for (Entity.BookFolder folder : folders) {
                ContentValues values = new ContentValues();
                putFolderValues(folder, values);
                openDatabase().insert(BookMarkTable.folderTable, null, values);
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Throwable e) {
        }
    }

    /**
     * Removes the folder row matched by folder name and user id; book rows that still name this
     * folder are not touched here.
     */
    public final void deleteFolder(Entity.BookFolder folder) {
        Object[] bindValue = new Object[]{folder.folderName, folder.userId};
        openDatabase().execSQL(BookMarkTable.deleteFolderSql, bindValue);
    }

    /**
     * Returns the number of folder rows renamed: 0 for a null folder, an empty old name, or no
     * folder row with that old name for the user. Only the folder row changes here; book rows keep
     * their folderName.
     */
    public int renameFolder(Entity.BookFolder bookfolder, String historyFolderName) {
        // 更新文件夹名称
        int resultCode = 0;
        if (bookfolder == null || TextUtils.isEmpty(historyFolderName)) {
            return resultCode;
        }
        String userId = bookfolder.userId;
        String bookfolderName = bookfolder.folderName;
        Logger.debug(log, "updateBookFolderName: bookfolderName:"
                + bookfolderName + ";historyFolderName:" + historyFolderName);
        ContentValues values = new ContentValues();
        values.put("folderName", bookfolderName);
        resultCode = openDatabase().update(BookMarkTable.folderTable,
                values, "folderName=? and userId=? ", new String[]{
                        historyFolderName, userId});
        return resultCode;
    }

    /**
     * Sets folderName for each listed book inside one transaction. Rows are matched by book id
     * alone, so every row for that book id changes, whichever user owns it. A null list does
     * nothing.
     */
    public void moveBooksToFolder(ArrayList<Entity.Book> books, String folder) {
        if (books == null) {
            return;
        }
        try {
            openDatabase().beginTransaction();
            for (Entity.Book book : books) {
                ContentValues values = new ContentValues();
                values.put("folderName", folder);
                openDatabase().update(BookMarkTable.bookTable, values,
                        "bookid=?", new String[]{book.Id});
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Throwable e) {
        }
    }

    /**
     * Single-book form of moveBooksToFolder with the same book-id-only match; a null book does
     * nothing.
     */
    public void moveBookToFolder(Entity.Book book, String folder) {
        if (book == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("folderName", folder);
        openDatabase().update(BookMarkTable.bookTable, values, "bookid=?",
                new String[]{book.Id});
    }

    /**
     * Writes the folder's childCount and bookids as given onto the row matched by name and user
     * and returns the rows changed; the values are taken from the object, not recounted from the
     * book rows.
     */
    public int updateFolderCount(Entity.BookFolder folder) {
        String folderName = folder.folderName;
        String userId = folder.userId;
        int count = folder.childCount;
        String ids = folder.bookIds;
        ContentValues values = new ContentValues();
        values.put("childCount", count);
        values.put("bookids", ids);
        return openDatabase().update(BookMarkTable.folderTable, values,
                "folderName=? and userId=? ", new String[]{
                        folderName, "" + userId});
    }

    /**
     * Also writes the current session user's id into the book row, so the row is assigned to
     * whoever is signed in when the call is made.
     */
    public int assignBookFolder(String bookId, Entity.BookFolder folder) {
        ContentValues values = new ContentValues();
        values.put("userId", UserSession.getUser().Id);
        values.put("folderName", folder.folderName);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bookId});
    }

    /**
     * Moves only rows still marked collected (iscollect 1) and assigns them to the folder's owner;
     * an uncollected row with the same book id is left as it is. All updates share one
     * transaction.
     */
    public void updateCollectFolder(ArrayList<Entity.Book> books, Entity.BookFolder folder) {
        openDatabase().beginTransaction();
        for (Entity.Book book : books) {
            ContentValues values = new ContentValues();
            values.put("userId", folder.userId);
            values.put("folderName", folder.folderName);
            openDatabase().update(
                    BookMarkTable.bookTable,
                    values,
                    "bookid=? and iscollect=? ",
                    new String[]{"" + book.Id, "1"});
        }
        openDatabase().setTransactionSuccessful();
        openDatabase().endTransaction();
    }

    /**
     * Drops the table by its literal name FOLDER; a failure is printed, not thrown, and nothing
     * here recreates the table.
     */
    public final void dropFolderTable() {
        try {
            openDatabase().execSQL("drop table if exists FOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // READTIME
    public static Entity.ReadTime fillReadTime(Cursor cursor, Entity.ReadTime time) {
        // turnPageType maps to readPagingType and the readTime column to readTimes.
        time.userId = cursor.getInt(cursor.getColumnIndex("userId"));
        time.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
        time.readPagingType = cursor.getInt(cursor.getColumnIndex("turnPageType"));
        time.startTime = cursor.getString(cursor.getColumnIndex("startTime"));
        time.endTime = cursor.getString(cursor.getColumnIndex("endTime"));
        time.readTimes = cursor.getInt(cursor.getColumnIndex("readTime"));
        return time;
    }

    /**
     * Unlike most list queries in this class, an empty table gives null rather than an empty list,
     * so callers must test for null.
     */
    public final ArrayList<Entity.ReadTime> queryReadTimes() {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectReadTimeSql, null);
        if (0 >= cursor.getCount()) {
            cursor.close();
            return null;
        }
        ArrayList<Entity.ReadTime> times = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.ReadTime b = new Entity.ReadTime();
            fillReadTime(cursor, b);
            times.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return times;
    }

    /**
     * Compiles insertReadTimeSql once and rebinds its six parameters for each entry, all in one
     * transaction. Any failure, such as a null bookId, startTime or endTime rejected by
     * bindString, skips setTransactionSuccessful, so endTransaction rolls back every row of the
     * batch. A null or empty list returns before compiling.
     */
    public final void insertReadTimes(List<Entity.ReadTime> times) {
        if (times == null || times.isEmpty()) {
            return;
        }
        SQLiteStatement stm = openDatabase().compileStatement(
                BookMarkTable.insertReadTimeSql);
        openDatabase().beginTransaction();
        try {
            for (Entity.ReadTime time : times) {
                stm.bindLong(1, time.userId);
                stm.bindString(2, time.bookId);
                stm.bindLong(3, time.readPagingType);
                stm.bindString(4, time.startTime);
                stm.bindString(5, time.endTime);
                stm.bindLong(6, time.readTimes);
                stm.executeInsert();
            }
            openDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        openDatabase().endTransaction();
        stm.close();
    }

    /**
     * Runs deleteReadTimeSql as is, with no bind values.
     */
    public void deleteReadTimes() {
        openDatabase().execSQL(BookMarkTable.deleteReadTimeSql);
    }

    // LOCALBOOK
    public final ArrayList<Entity.Book> queryLocalBooks(int pageSize) {
        // Maps each local-file row through fillLocalBook, with orderByInsertTimeDescSql appended
        // to the select; an empty table gives an empty list.
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectLocalBookSql
                        + BookMarkTable.orderByInsertTimeDescSql, null);

        ArrayList<Entity.Book> books = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return books;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.Book b = new Entity.Book();
            fillLocalBook(cursor, b);
            books.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return books;
    }

    /**
     * Writes the nine columns that insertLocalBooks binds one by one; here insertTime is put as
     * the book's string, while the batch path parses it into a long first.
     */
    private void putLocalBookValues(Entity.Book book, ContentValues values) {
        values.put("userId", book.userId);
        values.put("bookName", book.Title);
        values.put("expandedName", book.expandedName);
        values.put("bookPath", book.bookPath);
        values.put("length", book.strLength);
        values.put("progress", book.progress);
        values.put("isImported", book.isImported);
        values.put("insertTime", book.InsertTime);
        values.put("lastModifiedTime",
                book.lastModifiedTime);
    }

    /**
     * Replaces bookPath on each local row whose path equals oldPath, for any user.
     */
    public final void updateLocalBookPath(Entity.Book book, String oldPath) {
        ContentValues values = new ContentValues();
        values.put("bookPath", book.bookPath);
        openDatabase().update(BookMarkTable.localBookTable, values,
                "bookPath=?", new String[]{oldPath});
    }

    /**
     * The single insert runs in its own transaction, or joins the caller's when one is already
     * open on the shared handle; returns the row id or -1.
     */
    public final long insertLocalBook(Entity.Book book) {
        openDatabase().beginTransaction();
        ContentValues values = new ContentValues();
        putLocalBookValues(book, values);
        long rtnStatus = openDatabase().insert(BookMarkTable.localBookTable,
                null, values);
        openDatabase().setTransactionSuccessful();
        openDatabase().endTransaction();
        return rtnStatus;
    }

    /**
     * Rebinds one compiled statement per book inside a single transaction. InsertTime must be a
     * decimal string because it is bound through Long.valueOf: "1700" binds 1700, while "" throws,
     * the catch runs, and the transaction ends without success so none of the batch is kept. A
     * null Title, expandedName, bookPath or strLength is rejected by bindString in the same way.
     */
    public final void insertLocalBooks(List<Entity.Book> books) {
        SQLiteStatement stm = openDatabase().compileStatement(
                BookMarkTable.insertLocalBookSql);
        openDatabase().beginTransaction();
        try {
            for (Entity.Book book : books) {
                stm.bindLong(1, book.userId);
                stm.bindString(2, book.Title);
                stm.bindString(3, book.expandedName);
                stm.bindString(4, book.bookPath);
                stm.bindString(5, book.strLength);
                stm.bindLong(6, book.progress);
                stm.bindLong(7, book.isImported);
                stm.bindLong(8, Long.valueOf(book.InsertTime));
                stm.bindLong(9, book.lastModifiedTime);
                stm.executeInsert();
            }
            openDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.error(log, "insertLocalBooks"
                    + ex.getMessage().toString());
        }
        openDatabase().endTransaction();
        stm.close();
    }

    /**
     * The where clause "1" matches every row, and the return value is the number of rows removed.
     */
    public final int deleteAllLocalBooks() {
        return openDatabase().delete(BookMarkTable.localBookTable, "1", null);
    }

    /**
     * Deletes by path and user id for each book with one compiled statement in one transaction; a
     * failure ends the transaction without success, so deletions already made in the batch are
     * rolled back.
     */
    @SuppressLint("NewApi")
    public final void deleteLocalBooks(List<Entity.Book> books) {

        SQLiteStatement stm = openDatabase().compileStatement(
                BookMarkTable.deleteLocalBookSql);
        openDatabase().beginTransaction();

        try {
            for (Entity.Book book : books) {
                stm.bindString(1, book.bookPath);
                stm.bindLong(2, book.userId);
                stm.executeUpdateDelete();
            }
            openDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.error(log, "insertLocalBooks" + "----Insert local books error!");
        }
        openDatabase().endTransaction();
        stm.close();
    }

    /**
     * Single-book form of deleteLocalBooks using the same SQL and bind order: path, then user id.
     */
    public final void deleteLocalBook(Entity.Book book) {
        Object[] bindValue = new Object[]{book.bookPath, book.userId};
        openDatabase().execSQL(BookMarkTable.deleteLocalBookSql, bindValue);
    }

    /**
     * Drops the table by its literal name LOCALBOOK; a failure is printed, not thrown.
     */
    public final void dropLocalBookTable() {
        try {
            openDatabase().execSQL("drop table if exists LOCALBOOK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all catalogue rows of one txt file by path; also called directly by clearTxtCache.
     */
    public final void deleteTxtCatalog(String txtPath) {
        Object[] bindValue = new Object[]{txtPath};
        openDatabase().execSQL(BookMarkTable.deleteTxtCatalogByPathSql,
                bindValue);
    }

    /**
     * The saved txt catalogue of one file in chapter order; an empty list when none is saved.
     */
    public final List<ReadParams> queryTxtCatalog(String txtPath) {
        List<ReadParams> chapters = new ArrayList<>();
        Cursor cursor = openDatabase().query(BookMarkTable.txtCatalogTableName,
                new String[]{"chapterindex", "chaptername", "startindex", "endindex"},
                "path=?", new String[]{txtPath}, null, null, "chapterindex ASC");
        // moveToNext from the position before the first row visits each row once and stops at once
        // on an empty result. The index columns hold decimal strings, so Long.parseLong turns
        // "1024" back into 1024; a value that is not a number throws out of this method.
        while (cursor.moveToNext()) {
            ReadParams chapter = new ReadParams();
            chapter.setChapterIndex(cursor.getInt(0));
            chapter.setChapterName(cursor.getString(1));
            chapter.setBeginIndex(Long.parseLong(cursor.getString(2)));
            chapter.setEndIndex(Long.parseLong(cursor.getString(3)));
            chapters.add(chapter);
        }
        cursor.close();
        return chapters;
    }

    /**
     * Replaces the saved txt catalogue of one file; the list position is stored as the chapter
     * index. A failure rolls the whole catalogue back.
     */
    public final void insertTxtCatalog(List<ReadParams> chapters, String txtPath) {
        openDatabase().beginTransaction();
        try {
            // deleteTxtCatalog runs on the same shared handle, so the removal of the old catalogue
            // belongs to this transaction and is undone along with it.
            deleteTxtCatalog(txtPath);
            for (int i = 0; i < chapters.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("path", txtPath);
                values.put("chapterindex", i);
                values.put("chaptername", chapters.get(i).getChapterName());
                // Offsets are stored as strings and parsed back with Long.parseLong in
                // queryTxtCatalog; for example a begin index of 2048 is stored as "2048".
                values.put("startindex", String.valueOf(chapters.get(i).getBeginIndex()));
                values.put("endindex", String.valueOf(chapters.get(i).getEndIndex()));
                openDatabase().insert(BookMarkTable.txtCatalogTableName, null, values);
            }
            openDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        openDatabase().endTransaction();
    }

    // Book
    public final void deleteBookmarkByFilename(String filename) {
        // Removes the bookmark rows matched by deleteBookmarkByFilenameSql for this file name,
        // whatever their flag.
        Object[] bindValue = new Object[]{filename};
        openDatabase().execSQL(BookMarkTable.deleteBookmarkByFilenameSql,
                bindValue);
    }

    /**
     * Reads the first row for the id and compares its ishistory with 1. No row gives false, and so
     * does any exception, which is reported through ErrorReporter first.
     */
    public boolean isHistory(String id) {
        Entity.Book book = null;
        int flag = 0;
        try {
            Cursor cursor = openDatabase().rawQuery(
                    BookMarkTable.selectAllBooksSql + BookMarkTable.whereBookIdSql,
                    new String[]{"" + id});
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            book = new Entity.Book();
            fillBook(cursor, book);
            cursor.close();
            if (book != null) {
                flag = book.isHistory;
            }
        } catch (Exception e) {
            ErrorReporter.reportError(context, "DatabaseHelper: check a book is history or favorite error");
            return false;
        }
        return (flag == 1);
    }

    /**
     * A null or empty user id or a negative book id returns false before querying; bId must be
     * numeric, since Integer.valueOf throws NumberFormatException for a null or non-numeric value.
     * The query already requires iscollect "1", so a row found here reads back as collected.
     */
    public boolean isCollected(String uId, String bId) {
        if (uId == null || uId.length() <= 0 || Integer.valueOf(bId) < 0) {
            return false;
        }
        Entity.Book book = null;
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql
                        + "  WHERE bookid=? and userId=? and iscollect=?",
                new String[]{"" + bId, uId, "1"});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.moveToFirst();
        book = new Entity.Book();
        fillBook(cursor, book);
        cursor.close();
        return book.isCollect == 1;
    }

    /**
     * True when any row has this book id, whichever user it belongs to.
     */
    public boolean bookExists(String bookId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereBookIdSql,
                new String[]{"" + bookId});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * No count check is needed: on an empty cursor moveToFirst fails and isAfterLast is true, so
     * the loop never runs and the list stays empty. The folder's userId is appended to "", so a
     * null id binds as the text "null".
     */
    public ArrayList<Entity.Book> queryBooksByFolder(Entity.BookFolder folder) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereCollectUserFolderSql,
                new String[]{"1", folder.userId + "", folder.folderName});
        ArrayList<Entity.Book> books = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.Book b = new Entity.Book();
            fillBook(cursor, b);
            books.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return books;
    }

    /**
     * Writes every tracked chapter field plus the session user id onto the row matched by book and
     * chapter id; when no row matches, nothing is inserted.
     */
    public void updateChapter(Entity.Chapter chapter) {
        if (chapter == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("chapterid", chapter.Id);
        values.put("bookId", chapter.BookId);
        values.put("chapterName", chapter.Title);
        values.put("rollId", chapter.VolumeId);
        values.put("chapterSort", chapter.ChapterSort);
        values.put("prevId", chapter.PreviousId);
        values.put("nextId", chapter.NextId);
        values.put("isVip", chapter.IsVip);
        values.put("lastUpdateTime", chapter.UpdateTime);
        values.put("isBuy", chapter.Purchased);
        values.put("userId", UserSession.getUserId(context));
        values.put("isChanging", chapter.IsChanging);
        //更新chapter状态
        openDatabase().update(BookMarkTable.chapterTable, values,
                "bookId=? and chapterid=?",
                new String[]{chapter.BookId, chapter.Id});
    }

    /**
     * In one transaction, gives each book whose in-memory folderName is empty the default folder
     * name 未分类 in the database; the Book objects in the list are not changed. A null list does
     * nothing.
     */
    public void fillEmptyFolders(ArrayList<Entity.Book> books,
                                 List<Entity.BookFolder> folders) {
        if (books == null) {
            return;
        }
        openDatabase().beginTransaction();
        for (Entity.Book book : books) {
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(book.folderName)) {
                values.put("folderName", "未分类");
                openDatabase()
                        .update(BookMarkTable.bookTable, values,
                                "bookid=?", new String[]{book.Id});
            }
        }
        openDatabase().setTransactionSuccessful();
        openDatabase().endTransaction();
    }

    /**
     * Binds the collected flag "1" and the user id to whereCollectAndUserSql; no rows gives an
     * empty list.
     */
    public ArrayList<Entity.Book> queryCollectedBooks(String userId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereCollectAndUserSql,
                new String[]{"1", userId});
        ArrayList<Entity.Book> books = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return books;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.Book b = new Entity.Book();
            fillBook(cursor, b);
            books.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return books;
    }

    /**
     * Collected books of the user whose folderName is exactly 未分类, the name given by
     * addCollectBook, cancelCollect(String) and fillEmptyFolders, with orderByReadTimeDescSql
     * appended.
     */
    public ArrayList<Entity.Book> queryUnsortedBooks(String userId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereCollectUserFolderSql
                        + BookMarkTable.orderByReadTimeDescSql,
                new String[]{"1", userId, "未分类"});
        ArrayList<Entity.Book> books = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return books;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.Book b = new Entity.Book();
            fillBook(cursor, b);
            books.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return books;
    }

    /**
     * Binds "1" to whereHistorySql; an empty result is logged at error level and returned as an
     * empty list, not null.
     */
    public ArrayList<Entity.Book> queryHistoryBooks() {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereHistorySql
                        + BookMarkTable.orderByReadTimeDescSql, new String[]{"1"});
        ArrayList<Entity.Book> rtnBooks = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
            Logger.error(log, "getHistory book is null");
            return rtnBooks;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.Book b = new Entity.Book();
            fillBook(cursor, b);
            rtnBooks.add(b);
            cursor.moveToNext();
        }
        cursor.close();
        return rtnBooks;
    }

    /**
     * null for a null id or when no row has it; otherwise the first matching row mapped through
     * fillBook.
     */
    public Entity.Book findBook(String bookId) {
        if (bookId == null) {
            return null;
        }
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereBookIdSql,
                new String[]{bookId});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Entity.Book rtnBook = new Entity.Book();
        fillBook(cursor, rtnBook);
        cursor.close();
        return rtnBook;
    }

    /**
     * True only when a row exists for this book and this user; an exception while querying gives
     * false, and the finally block closes the cursor on each path.
     */
    public boolean hasUserBook(String uId, String bid) {
        Cursor cursor = null;
        try {
            cursor = openDatabase().rawQuery(
                    BookMarkTable.selectAllBooksSql
                            + BookMarkTable.whereBookIdAndUserIdSql,
                    new String[]{bid, uId});
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Same test as bookExists, with the result boxed as a Boolean and the id bound as given.
     */
    public Boolean checkBookExists(String id) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBooksSql + BookMarkTable.whereBookIdSql,
                new String[]{id});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Chapter ids of the book in the order orderByRollSql gives, each read with getInt; null when
     * there are none or when anything throws.
     */
    public List<Integer> queryChapterIdsByRoll(String bookId) {
        try {
            Cursor cursor = openDatabase().rawQuery(
                    BookMarkTable.selectChapterIdSql
                            + BookMarkTable.whereBookIdSql
                            + BookMarkTable.orderByRollSql,
                    new String[]{bookId});
            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }
            List<Integer> ids = new ArrayList<Integer>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("chapterid")));
                cursor.moveToNext();
            }
            cursor.close();
            return ids;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like queryChapterIdsByRoll but ordered by chapterid ascending; null for no rows or any
     * exception.
     */
    public List<Integer> queryChapterIdsSorted(String bid) {
        try {
            Cursor cursor = openDatabase().rawQuery(
                    BookMarkTable.selectChapterIdSql
                            + BookMarkTable.whereBookIdSql
                            + " ORDER BY chapterid ASC ", new String[]{bid});
            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }
            List<Integer> ids = new ArrayList<Integer>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("chapterid")));
                cursor.moveToNext();
            }
            cursor.close();
            return ids;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when at least one chapter row exists for the book; a null or empty id, or a query
     * error, gives false.
     */
    public boolean hasChapters(String bookId) {
        if (bookId == null || bookId.length() <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = openDatabase().rawQuery(
                    BookMarkTable.selectChaptersSql
                            + BookMarkTable.whereBookIdSql,
                    new String[]{bookId});
            if (cursor.getCount() <= 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * True when the query built from selectIsVipSql for this chapter returns any row; compare
     * queryIsVip, which returns the stored value itself. A null or empty id gives false.
     */
    public boolean isVipChapter(String chid) {
        if (chid == null || chid.length() <= 0) {
            return false;
        }
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectIsVipSql
                        + BookMarkTable.whereChapterIdSql,
                new String[]{chid});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Builds reader chapter entries in roll order; index is the cursor position, so the first row
     * gets 0 and the tenth gets 9. Buy state, downloaded, sort index and content are fixed values,
     * and cached is 1 only when FileUtils.contentExists finds CHAPTER_CACHE_DIR/bookId/chapterId.
     * A null or empty id, no rows or any exception gives null.
     */
    public ArrayList<ChapterInfo> queryChapterInfos(String bookId) {
        if (bookId == null || bookId.length() <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = openDatabase().rawQuery(
                    BookMarkTable.selectChaptersSql
                            + BookMarkTable.whereBookIdSql
                            + BookMarkTable.orderByRollSql,
                    new String[]{bookId});
            if (cursor.getCount() <= 0) {
                return null;
            }
            ArrayList<ChapterInfo> chaps = new ArrayList<ChapterInfo>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChapterInfo info = new ChapterInfo();
                info.setIndex(cursor.getPosition());
                info.setBookId(bookId);
                info.setChapterId(cursor.getString(cursor
                        .getColumnIndex("chapterid")));
                info.setChapterName(cursor.getString(cursor
                        .getColumnIndex("chapterName")));
                info.setVip((cursor.getInt(cursor
                        .getColumnIndex("isVip"))));
                info.setBuyState(1);
                info.setContent("");
                info.setSortIndex(0);
                info.setDownloaded(1);
                info.setCached(FileUtils.contentExists(PathConstants.CHAPTER_CACHE_DIR + bookId + "/" + info.getChapterId()) ? 1 : 0);
                chaps.add(info);
                cursor.moveToNext();
            }
            return chaps;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Chapter rows of the book in roll order through fillChapter; null for no rows or any
     * exception, and the finally block closes the cursor on each path.
     */
    public ArrayList<Entity.Chapter> queryChapters(String bookId) {
        Cursor cursor = null;
        try {
            cursor = openDatabase().rawQuery(
                    BookMarkTable.selectChaptersSql
                            + BookMarkTable.whereBookIdSql
                            + BookMarkTable.orderByRollSql,
                    new String[]{bookId});
            if (cursor.getCount() <= 0) {
                return null;
            }
            ArrayList<Entity.Chapter> chaps = new ArrayList<Entity.Chapter>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Entity.Chapter info = new Entity.Chapter();
                fillChapter(cursor, info);
                chaps.add(info);
                cursor.moveToNext();
            }
            return chaps;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The row is found by chapter id; bookId only builds the cache path. When the cached handle
     * reports that it is closed, the query goes through dbHelper's writable database instead,
     * building dbHelper first if it is null. When the cache file exists, its text as stored, which
     * saveChapterContent writes in encoded form, becomes Content; otherwise Content is not filled.
     * Any exception gives null.
     */
    public Entity.Chapter findChapter(String bookId, String chapId) {
        try {
            Cursor cursor = null;
            if (!openDatabase().isOpen()) {
                if (dbHelper != null) {
                    cursor = dbHelper.getWritableDatabase().rawQuery(
                            BookMarkTable.selectChaptersSql
                                    + BookMarkTable.whereChapterIdSql,
                            new String[]{chapId});
                } else {
                    dbHelper = new DatabaseHelper(context);
                    cursor = dbHelper.getWritableDatabase().rawQuery(
                            BookMarkTable.selectChaptersSql
                                    + BookMarkTable.whereChapterIdSql,
                            new String[]{chapId});
                }
            } else {
                cursor = openDatabase().rawQuery(
                        BookMarkTable.selectChaptersSql
                                + BookMarkTable.whereChapterIdSql,
                        new String[]{chapId});
            }
            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            Entity.Chapter chapter = new Entity.Chapter();
            fillChapter(cursor, chapter);
            if (!FileUtils.fileExists(PathConstants.CHAPTER_CACHE_DIR + bookId + "/" + chapId)) {
                cursor.close();
                return chapter;
            }
            String content = FileUtils.readFile(PathConstants.CHAPTER_CACHE_DIR + bookId + "/" + chapId);
            chapter.Content = content;
            cursor.close();
            return chapter;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tests only for the cache file at CHAPTER_CACHE_DIR/bookId/chapId; the chapter table is not
     * consulted.
     */
    public boolean hasChapterContent(String bookId, String chapId) {
        if (!FileUtils.fileExists(PathConstants.CHAPTER_CACHE_DIR + bookId + "/" + chapId)) {
            return false;
        }
        return true;
    }

    /**
     * selectRollIdSql is run as is, with the chapter id as its only bind value; no row, or
     * anything thrown, gives 0.
     */
    public int queryRollId(String chapId) {
        try {
            Cursor cursor = openDatabase().rawQuery(BookMarkTable.selectRollIdSql, new String[]{chapId});
            if (cursor.getCount() <= 0) {
                cursor.close();
                return 0;
            }
            cursor.moveToFirst();
            int rollId = cursor.getInt(0);
            cursor.close();
            return rollId;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * First column of the first matching row, or 0 when no row matches.
     */
    public int queryIsVip(String chapId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectIsVipSql
                        + BookMarkTable.whereChapterIdSql,
                new String[]{chapId});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int vip = cursor.getInt(0);
        cursor.close();
        return vip;
    }

    /**
     * First column of the first matching row, or null when no row matches.
     */
    public String queryChapterName(String chapId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectChapterNameSql
                        + BookMarkTable.whereChapterIdSql,
                new String[]{chapId});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }

    /**
     * null for a null or empty id, "" when the query returns no rows, and otherwise the first row
     * after ordering by lastUpdateTime descending, that is the greatest value in that column's
     * sort order.
     */
    public String queryLastUpdateTime(String bookId) {
        if (bookId == null || bookId.length() <= 0) {
            return null;
        }
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectLastUpdateTimeSql
                        + " where bookId=? order by lastUpdateTime desc",
                new String[]{bookId});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return "";
        }
        cursor.moveToFirst();
        String updateTime = cursor.getString(0);
        cursor.close();
        return updateTime;
    }

    /**
     * First column of the first row matched through whereChapterIdSql, or "" when none matches.
     */
    public String queryChapterUpdateTime(String bookId, String chapId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectLastUpdateTimeSql
                        + BookMarkTable.whereChapterIdSql,
                new String[]{chapId});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return "";
        }
        cursor.moveToFirst();
        String updateTime = cursor.getString(0);
        cursor.close();
        return updateTime;
    }

    /**
     * Rows for the book and user whose flag is null or "1"; null, not an empty list, when none
     * match.
     */
    public ArrayList<Entity.BookMarkInfo> queryBookmarks(String bookId, String uId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBookmarksSql
                        + " WHERE bookid=? and userid=? and (flag is null or flag =?)",
                new String[]{bookId, uId, "1"});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        ArrayList<Entity.BookMarkInfo> bookmarks = new ArrayList<Entity.BookMarkInfo>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.BookMarkInfo info = new Entity.BookMarkInfo();
            fillBookMarkInfo(cursor, info);
            bookmarks.add(info);
            cursor.moveToNext();
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Requires flag "1" exactly, unlike queryBookmarks, which also accepts a null flag. Each row
     * is added at index 0, so the list is the reverse of cursor order: rows A, B, C come back as
     * C, B, A. null when none match.
     */
    public List<Entity.BookMarkInfo> queryBookmarksByFile(String filename, String uId) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBookmarksSql
                        + " WHERE filename=? and userid=? and flag =?",
                new String[]{filename, uId, "1"});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        List<Entity.BookMarkInfo> bookmarks = new ArrayList<Entity.BookMarkInfo>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.BookMarkInfo info = new Entity.BookMarkInfo();
            fillBookMarkInfo(cursor, info);
            bookmarks.add(0, info);
            cursor.moveToNext();
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Replaces a null chapterId, bookId or reaProgress with "0" and a null fileName with "" on the
     * caller's object before querying, so those defaults remain after the call. flag and type get
     * no default and must be non-null, because rawQuery rejects a null bind value. The user id
     * comes from the session, not from bookmark.userId.
     */
    public boolean bookmarkExists(Entity.BookMarkInfo bookmark) {
        if (bookmark.chapterId == null) {
            bookmark.chapterId = "0";
        }
        if (bookmark.bookId == null) {
            bookmark.bookId = "0";
        }
        if (bookmark.reaProgress == null) {
            bookmark.reaProgress = "0";
        }
        if (bookmark.fileName == null) {
            bookmark.fileName = "";
        }
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBookmarksSql
                        + " where userid = ? and chapterid = ? and bookid = ? and percent1 = ? and flag = ? and type = ? and filename = ?",
                new String[]{UserSession.getUserId(context),
                        bookmark.chapterId, bookmark.bookId,
                        bookmark.reaProgress, bookmark.flag,
                        bookmark.type, bookmark.fileName});
        Logger.debug(log,
                "isBookmarkExist------>book bookId,chapterId,type,param1,param2,fileName: "
                        + bookmark.bookId
                        + ", "
                        + bookmark.chapterId
                        + ", "
                        + bookmark.type
                        + ", "
                        + bookmark.reaProgress
                        + ", "
                        + bookmark.chapterContentLength
                        + "---" + bookmark.fileName);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * First bookmark matching user, chapter, book, the percent1 value and flag, or null when none
     * does.
     */
    public Entity.BookMarkInfo findBookmarkByReadProgress(String uid, String cid, String bid, String param1, String flag) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBookmarksSql
                        + " where userid = ? and chapterid = ? and bookid = ? and percent1 = ? and flag = ?",
                new String[]{uid, cid, bid, param1, flag});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Entity.BookMarkInfo info = new Entity.BookMarkInfo();
        if (cursor != null) {
            fillBookMarkInfo(cursor, info);
        }
        cursor.close();
        return info;
    }

    /**
     * Same lookup as findBookmarkByReadProgress but matched on the percent column instead of
     * percent1.
     */
    public Entity.BookMarkInfo findBookmarkByPercent(String uid, String cid, String bid, String param, String flag) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllBookmarksSql
                        + " where userid = ? and chapterid = ? and bookid = ? and percent = ? and flag = ?",
                new String[]{uid, cid, bid, param, flag});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Entity.BookMarkInfo info = new Entity.BookMarkInfo();
        if (cursor != null) {
            fillBookMarkInfo(cursor, info);
        }
        cursor.close();
        return info;
    }

    /**
     * True when any notice row matches the content bound to whereNoticeContentSql.
     */
    public boolean hasNotice(String notice) {
        Cursor cursor = openDatabase().rawQuery(
                BookMarkTable.selectAllNoticeSql
                        + BookMarkTable.whereNoticeContentSql,
                new String[]{notice});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Runs deleteChaptersSql with no bind values; the cached chapter files stay on disk.
     */
    public void deleteAllChapters() {
        openDatabase().execSQL(BookMarkTable.deleteChaptersSql, new String[]{});
    }

    /**
     * Runs deleteBookmarksSql alone; the targeted deletes below append their own where clause to
     * the same text.
     */
    public void deleteAllBookmarks() {
        openDatabase().execSQL(BookMarkTable.deleteBookmarksSql,
                new String[]{});
    }

    /**
     * With reaProgress set, deletes by chapter, book, percent1 and flag; otherwise by chapter,
     * book and the numeric progress bound as its decimal string, so progress 35 matches "35". A
     * null flag binds SQL NULL, which = never matches, so nothing is deleted in that case.
     */
    public void deleteBookmark(Entity.BookMarkInfo info) {
        if (info.reaProgress != null) {
            openDatabase().execSQL(
                    BookMarkTable.deleteBookmarksSql
                            + " where chapterid=? and bookid=? and percent1=? and flag=?",
                    new String[]{info.chapterId,
                            info.bookId, info.reaProgress, info.flag,});
        } else {
            openDatabase().execSQL(
                    BookMarkTable.deleteBookmarksSql
                            + " where chapterid=? and bookid=? and progress=?",
                    new String[]{info.chapterId, info.bookId,
                            "" + info.progress,});
        }
    }

    /**
     * Deletes the user's flag "1" bookmarks of one file at one percent1 position.
     */
    public void deleteFileBookmark(String filename, String param1, String userId) {
        openDatabase().execSQL(BookMarkTable.deleteBookmarksSql
                        + " where filename=? and percent1=? and userId=? and flag =?",
                new String[]{filename, param1, userId, "1"});
    }

    /**
     * Same statement and arguments as deleteFileBookmark.
     */
    public void deleteFileBookmarkOfUser(String filename, String param1, String userId) {
        openDatabase().execSQL(BookMarkTable.deleteBookmarksSql
                        + " where filename=? and percent1=? and userId=? and flag =?",
                new String[]{filename, param1, userId, "1"});
    }

    /**
     * Same statement and arguments as deleteFileBookmark.
     */
    public void deleteFileBookmarkSelected(String filename, String param1, String userId) {
        openDatabase().execSQL(BookMarkTable.deleteBookmarksSql
                        + " where filename=? and percent1=? and userId=? and flag =?",
                new String[]{filename, param1, userId, "1"});
    }

    // insert
    private void putBookValues(Entity.Book book, ContentValues values) {
        // Columns shared by the book inserts and updates, with undone, readTime and insertTime
        // taken straight from the object; callers add userId and the collected or history flags
        // themselves, and some overwrite insertTime or readTime afterwards.
        values.put("authorName", book.Author);
        values.put("authorId", book.AuthorId);
        values.put("className", book.ClassName);
        values.put("classId", book.ClassId);
        values.put("cover", book.cover);
        values.put("undone", book.Status);
        values.put("intro", book.intro);
        values.put("lastUpdateTime", book.UpdateTime);
        values.put("bookName", book.Title);
        values.put("bookid", book.Id);
        values.put("insertTime", book.InsertTime);
        values.put("readTime", book.readTime);
        values.put("vip", book.Vip);
    }

    /**
     * Used by collectAllBooks, addCollectBooks and collectBookForUser: it leaves out undone and
     * readTime, so those stored values survive the update, and passes insertTime through
     * NetworkUtil.encodeTime.
     */
    private void putBookSummary(Entity.Book book, ContentValues values) {
        values.put("authorName", book.Author);
        values.put("authorId", book.AuthorId);
        values.put("className", book.ClassName);
        values.put("classId", book.ClassId);
        values.put("cover", book.cover);
        values.put("intro", book.intro);
        values.put("lastUpdateTime", book.UpdateTime);
        values.put("bookName", book.Title);
        values.put("bookid", book.Id);
        values.put("insertTime",
                NetworkUtil.encodeTime(book.InsertTime));
        values.put("vip", book.Vip);
    }

    /**
     * insertTime is always the current time in whole seconds, so each insert or update through
     * here restamps it; for example 1234567890123 ms becomes "1234567890". prevId, nextId, isBuy
     * and the read state are not part of this set.
     */
    private void putChapterValues(Entity.Chapter chapter, ContentValues values) {
        values.put("bookId", chapter.BookId);
        values.put("chapterid", chapter.Id);
        values.put("chapterName", chapter.Title);
        values.put("rollId", chapter.VolumeId);
        values.put("chapterSort", chapter.ChapterSort);
        values.put("isVip", chapter.IsVip);
        values.put("insertTime", ""
                + System.currentTimeMillis() / 1000);
        values.put("lastUpdateTime", chapter.UpdateTime);
        values.put("isChanging", chapter.IsChanging);
    }

    /**
     * Inserts a new history row for uid with no read chapter (0), folder id 0 and readTime from
     * NetworkUtil.currentTime(); no check for an existing row is made here.
     */
    public void addHistoryBook(Entity.Book book, int uid) {
        ContentValues values = new ContentValues();
        putBookValues(book, values);
        values.put("userId", uid);
        values.put("lastreadchapterid", 0);
        values.put("lastUpdateTime", book.UpdateTime);
        values.put("ishistory", 1);
        values.put("readTime", NetworkUtil.currentTime());
        values.put("folderId", 0);
        openDatabase().insert(BookMarkTable.bookTable, null, values);
    }

    /**
     * Fills the caller's ContentValues and inserts them, so keys the caller put first are kept
     * unless overwritten here. A collected row starts in 未分类; when the book has no InsertTime, the
     * current local time is written in the yyyy-MM-dd HH:mm:ss pattern.
     */
    public void addCollectBook(Entity.Book book, int uid, ContentValues values) {
        putBookValues(book, values);
        values.put("userId", uid);
        values.put("iscollect", 1);
        values.put("lastreadchapterid", 0);
        values.put("lastUpdateTime", book.UpdateTime);
        values.put("folderName", "未分类");

        if (TextUtils.isEmpty(book.InsertTime)) {
            values.put("insertTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        } else {
            values.put("insertTime", book.InsertTime);
        }

        openDatabase().insert(BookMarkTable.bookTable, null, values);
    }

    /**
     * Inserts a notice with only its content; title, url and time are left unset.
     */
    public void insertNotice(String content) {
        ContentValues values = new ContentValues();
        values.put("noticecontent", content);
        openDatabase().insert(BookMarkTable.noticeTable, null, values);
    }

    /**
     * Merges the chapter columns into values, normally the read-state defaults the batch callers
     * pass, and inserts. putChapterValues puts the same keys on every call, so a values object
     * reused across a loop carries no data from the previous chapter.
     */
    public void insertChapter(Entity.Chapter chapter, ContentValues values) {
        putChapterValues(chapter, values);
        openDatabase().insert(BookMarkTable.chapterTable, null,
                values);
    }

    /**
     * Returns 1 when an existing book and chapter row was updated, 2 when a new row was inserted,
     * and -1 for a null chapter, a failed insert or any exception.
     */
    public long upsertChapter(Entity.Chapter chapter) {
        if (chapter == null) {
            return -1;
        }
        long res = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("bookId", chapter.BookId);
            values.put("chapterid", chapter.Id);
            values.put("rollId", chapter.VolumeId);
            values.put("chapterSort", chapter.ChapterSort);
            values.put("isVip", chapter.IsVip);
            values.put("chapterName", chapter.Title);
            values.put("prevId", chapter.PreviousId);
            values.put("isBuy", chapter.Purchased);
            values.put("isChanging", chapter.IsChanging);

            // A chapter whose text is already cached keeps its stored lastUpdateTime on update;
            // the server time is written only for chapters that are not downloaded.
            boolean isDownloaded = FileUtils.contentExists(PathConstants.CHAPTER_CACHE_DIR + chapter.BookId + "/" + chapter.Id);
            if (!isDownloaded)
                values.put("lastUpdateTime", chapter.UpdateTime);

            int count = openDatabase().update(BookMarkTable.chapterTable, values,
                    "bookId=? and chapterid=?",
                    new String[]{chapter.BookId, chapter.Id});

            if (count > 0)
                return 1;

            // A new row always gets lastUpdateTime: for an uncached chapter it was added above,
            // for a cached one it is added here. Example: cached chapter with no row yet, the
            // update changes 0 rows, the time is added, the insert succeeds and 2 is returned.
            if (isDownloaded)
                values.put("lastUpdateTime", chapter.UpdateTime);

            res = openDatabase().insert(BookMarkTable.chapterTable, null, values);
            if (res > 0)
                return 2;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Records the last read chapter and stamps readTime with the encoded current time on every row
     * of the book.
     */
    public void updateLastReadChapter(int cid, String bid) {
        ContentValues values = new ContentValues();
        values.put("lastreadchapterid", cid);
        values.put("readTime",
                NetworkUtil.encodeTime(NetworkUtil.currentTime()));
        openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bid});
    }

    /**
     * Stamps readTime with the encoded current time; a null or empty id does nothing and a failure
     * is reported, not thrown.
     */
    public void updateReadTime(String bid) {
        if (bid == null || bid.length() <= 0) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("readTime",
                    NetworkUtil.encodeTime(NetworkUtil.currentTime()));
            openDatabase().update(BookMarkTable.bookTable, values,
                    "bookid=?", new String[]{bid});
        } catch (Exception e) {
            ErrorReporter.reportError(context, "DatabaseHelper: update read time failed--->" + e.getMessage());
        }
    }

    /**
     * Stamps insertTime in milliseconds on the local book at this path, for the signed-in user's
     * row or a row with userId 0; a null or empty path does nothing and a failure is reported, not
     * thrown.
     */
    public void updateInsertTime(String path) {
        if (path == null || path.length() <= 0) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("insertTime", "" + System.currentTimeMillis());
            openDatabase().update(BookMarkTable.localBookTable, values,
                    "bookPath=? and (userId=? or userId=0)",
                    new String[]{path, UserSession.getUserIdString()});
        } catch (Exception e) {
            ErrorReporter.reportError(context, "DatabaseHelper: update insert time failed--->" + e.getMessage());
        }
    }

    /**
     * Writes the status into the undone column on every row of the book, the column fillBook reads
     * back into Status.
     */
    public void updateStatus(String status, String bookId) {
        ContentValues values = new ContentValues();
        values.put("undone", status);
        openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bookId});
    }

    /**
     * Writes the update time as given, without encoding, on every row of the book.
     */
    public void updateBookUpdateTime(String updateTime, String bookId) {
        ContentValues values = new ContentValues();
        values.put("lastUpdateTime", updateTime);
        openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bookId});
    }

    /**
     * The chapter's update time is passed through NetworkUtil.encodeTime before it is stored on
     * the row matched by book and chapter id.
     */
    public void updateChapterUpdateTime(String updateTime, String bookId, String chapId) {
        ContentValues values = new ContentValues();
        values.put("lastUpdateTime", NetworkUtil.encodeTime(updateTime));
        openDatabase().update(BookMarkTable.chapterTable, values,
                "bookId=? and chapterid=?",
                new String[]{bookId, chapId});
    }

    /**
     * Same as updateChapterUpdateTime but for the chapter's insertTime.
     */
    public void updateChapterInsertTime(String insertTime, String bookId, String chapId) {
        ContentValues values = new ContentValues();
        values.put("insertTime", NetworkUtil.encodeTime(insertTime));
        openDatabase().update(BookMarkTable.chapterTable, values, "bookId=? and chapterid=?",
                new String[]{bookId, chapId});
    }

    /**
     * Fills the caller's values; collecting (1) also resets the folder to 未分类 and stamps
     * insertTime with the local yyyy-MM-dd HH:mm:ss time. When the user already has a row for the
     * book, only that row is updated; otherwise every row with the book id is updated and takes
     * this user id. Returns the rows changed.
     */
    public int updateCollectState(String uId, int collect, String bId, ContentValues values) {
        values.put("userId", uId);
        values.put("iscollect", collect);
        if (collect == 1) {
            values.put("folderName", "未分类");
            values.put("insertTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        }
        if (hasUserBook(uId, bId)) {
            return openDatabase().update(BookMarkTable.bookTable, values,
                    "userid=? and bookid=?", new String[]{uId, bId});
        } else {
            return openDatabase().update(BookMarkTable.bookTable, values,
                    "bookid=?", new String[]{bId});
        }
    }

    /**
     * Sets owner, collected flag and update time on every row of the book, using the caller's
     * values object.
     */
    public int updateBookCollect(Entity.Book book, int uid, int collect, ContentValues values) {
        values.put("userId", uid);
        values.put("iscollect", collect);
        values.put("lastUpdateTime", book.UpdateTime);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{book.Id});
    }

    /**
     * Detaches the book from any user (userId 0) and clears its last read chapter; returns the
     * rows changed.
     */
    public int resetBookOwner(String bookId) {
        ContentValues values = new ContentValues();
        values.put("userId", 0);
        values.put("lastreadchapterid", 0);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bookId});
    }

    /**
     * If the user has not collected the book, removes it entirely: row, chapter rows, flag 1
     * bookmarks and cache directory, and returns 0. A collected book loses its chapters, bookmarks
     * and cache but keeps its row, with ishistory and lastreadchapterid cleared; the return is the
     * rows updated. A null book returns 0.
     */
    public int unsetHistory(Entity.Book book, String uId) {
        if (book == null) {
            return 0;
        }
        if (!isCollected(uId, book.Id)) {
            deleteBook(book.Id);
            deleteChapters(book.Id);
            deleteBookmarksByBook(book.Id);
            deleteBookCache(book.Id);
            return 0;
        }
        deleteChapters(book.Id);
        deleteBookmarksByBook(book.Id);
        deleteBookCache(book.Id);
        ContentValues values = new ContentValues();
        values.put("ishistory", 0);
        values.put("lastreadchapterid", 0);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{book.Id});
    }

    /**
     * Deletes the book's whole cache directory, CHAPTER_CACHE_DIR plus the book id.
     */
    public void deleteBookCache(String bookId) {
        FileUtils.deleteFile(PathConstants.CHAPTER_CACHE_DIR + bookId);
    }

    /**
     * The appended " and flag=1" limits the delete to flag 1 bookmarks, so the flag 2 rows that
     * autoSaveBookmark maintains remain.
     */
    public void deleteBookmarksByBook(String bookId) {
        Object[] bindValue = new Object[]{bookId};
        openDatabase().execSQL(
                BookMarkTable.deleteBookmarkByBookSql + " and flag=1",
                bindValue);
    }

    /**
     * Removes every book row with this id, whichever user owns it.
     */
    public void deleteBook(String bookId) {
        Object[] bindValue = new Object[]{bookId};
        openDatabase().execSQL(BookMarkTable.deleteBookSql,
                bindValue);
    }

    /**
     * Takes the book id as an int and binds it into deleteChapterByBookSql.
     */
    public void deleteChaptersByBook(int bookId) {
        Object[] bindValue = new Object[]{bookId};
        openDatabase().execSQL(BookMarkTable.deleteChapterByBookSql,
                bindValue);
    }

    /**
     * Returns the number of chapter rows removed; a null or empty id returns 0 without touching
     * the table.
     */
    public int deleteChapters(String bid) {
        if (bid == null || bid.length() <= 0) {
            return 0;
        }
        return openDatabase().delete(BookMarkTable.chapterTable,
                "bookId=?", new String[]{bid});
    }

    /**
     * A book not in history is removed entirely (row, chapter rows, flag 1 bookmarks, cache
     * directory) and 0 is returned. A history book keeps its row, uncollected and moved back to
     * 未分类, and the return is the rows updated.
     */
    public int cancelCollect(String bookID) {
        if (!isHistory(bookID)) {
            deleteBook(bookID);
            deleteChapters(bookID);
            deleteBookmarksByBook(bookID);
            deleteBookCache(bookID);
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("iscollect", 0);
        values.put("folderName", "未分类");
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{"" + bookID});
    }

    /**
     * Runs cancelCollect(String) for each book; a null or empty list does nothing, and there is no
     * surrounding transaction here.
     */
    public void cancelCollectList(List<Entity.Book> books) {
        if (books != null && books.size() > 0) {
            for (Entity.Book b : books) {
                cancelCollect(b.Id);
            }
        }
    }

    /**
     * Same as cancelCollect(String) except that a kept history row keeps its folder name.
     */
    public int cancelCollect(Entity.Book book) {
        if (!isHistory(book.Id)) {
            deleteBook(book.Id);
            deleteChapters(book.Id);
            deleteBookmarksByBook(book.Id);
            deleteBookCache(book.Id);
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("iscollect", 0);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{book.Id});
    }

    /**
     * Fills the caller's values with the book columns and marks them collected for uid; the row
     * scoping is the same as in updateCollectState: the user's own row when it exists, otherwise
     * every row of the book.
     */
    public int collectBook(Entity.Book book, String uid, ContentValues values) {
        putBookValues(book, values);
        values.put("userId", uid);
        values.put("iscollect", 1);
        values.put("lastUpdateTime", book.UpdateTime);
        if (hasUserBook(uid, book.Id)) {
            return openDatabase().update(BookMarkTable.bookTable,
                    values, "bookid=? and userid=?",
                    new String[]{book.Id, uid});
        } else {
            return openDatabase().update(BookMarkTable.bookTable,
                    values, "bookid=?", new String[]{book.Id});
        }
    }

    /**
     * Writes the book's columns, the history flag and a fresh encoded readTime onto the rows
     * matched by the id argument, not by book.Id; a null book returns 0.
     */
    public int markHistory(Entity.Book book, String id) {
        if (book != null) {
            ContentValues values = new ContentValues();
            putBookValues(book, values);
            values.put("ishistory", 1);
            values.put("readTime",
                    NetworkUtil.encodeTime(NetworkUtil.currentTime()));
            return openDatabase().update(BookMarkTable.bookTable, values,
                    "bookid=?", new String[]{"" + id});
        }
        return 0;
    }

    /**
     * Stores the book's latest chapter name and id and its update time; returns the rows changed.
     */
    public int updateLatestChapter(Entity.Book book) {
        ContentValues values = new ContentValues();
        values.put("lastUpdateTime", book.UpdateTime);
        values.put("latestChapter", book.ChapterName);
        values.put("latestChapterId", book.ChapterId);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{book.Id});
    }

    /**
     * Writes only authorName; returns the rows changed.
     */
    public int updateAuthor(Entity.Book book) {
        ContentValues values = new ContentValues();
        values.put("authorName", book.Author);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{book.Id});
    }

    /**
     * Update half of the add-or-mark step in addHistoryBooks: returns 0 when no row has book.Id,
     * which makes the caller insert.
     */
    public int markHistoryOnly(Entity.Book book) {
        ContentValues values = new ContentValues();
        putBookValues(book, values);
        values.put("ishistory", 1);
        values.put("readTime",
                NetworkUtil.encodeTime(NetworkUtil.currentTime()));
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{"" + book.Id});
    }

    /**
     * Makes the user's collected set match books. Each incoming book that has a row is updated to
     * collected and struck from deleteBooks; each one without a row is inserted. Example: stored
     * collected A and B, incoming A and C: A is updated, C inserted, and B, still in deleteBooks,
     * goes through cancelCollect. An exception is swallowed.
     */
    public void collectAllBooks(ArrayList<Entity.Book> books, int uid) {
        try {
            openDatabase().beginTransaction();
            // Taken inside the transaction, before any book is changed, so it holds the collected
            // set as it was on entry.
            ArrayList<Entity.Book> deleteBooks = queryCollectedBooks(uid + "");
            for (Entity.Book book : books) {
                if (bookExists(book.Id)) {
                    removeBookById(deleteBooks, book.Id);
                    ContentValues values = new ContentValues();
                    putBookSummary(book, values);
                    values.put("userId", uid);
                    values.put("iscollect", 1);
                    openDatabase().update(BookMarkTable.bookTable, values,
                            "bookid=?", new String[]{book.Id});
                } else {
                    addCollectBook(book, uid, new ContentValues());
                }
            }
            // Runs inside the same transaction, so the cancellations are committed together with
            // the updates and inserts.
            cancelCollectList(deleteBooks);
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Adds books to the collected set without uncollecting any others. For an existing row, the
     * isCollect test reads the incoming Book object, not the stored row; books without a row are
     * inserted through addCollectBook. An exception is swallowed.
     */
    public void addCollectBooks(ArrayList<Entity.Book> books, int uid) {
        try {
            openDatabase().beginTransaction();
            for (Entity.Book book : books) {
                if (bookExists(book.Id)) {
                    ContentValues values = new ContentValues();
                    putBookSummary(book, values);
                    values.put("userId", uid);
                    // 已收藏的书本不修改收藏时间
                    if (book.isCollect != 1) {
                        values.put("iscollect", 1);
                        values.put("folderName", "未分类");
                        values.put("insertTime",
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                    }
                    openDatabase().update(BookMarkTable.bookTable, values,
                            "bookid=?", new String[]{book.Id});
                } else {
                    addCollectBook(book, uid, new ContentValues());
                }
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Single-book form: an existing row is updated to collected under uid in 未分类; otherwise a row
     * is inserted, which requires uid to be numeric because of Integer.valueOf.
     */
    public void collectBookForUser(Entity.Book book, String uid) {
        openDatabase().beginTransaction();
        if (bookExists(book.Id)) {
            ContentValues values = new ContentValues();
            putBookSummary(book, values);
            values.put("userId", uid);
            values.put("iscollect", 1);
            values.put("folderName", "未分类");
            openDatabase().update(BookMarkTable.bookTable, values,
                    "bookid=?", new String[]{book.Id});
        } else {
            addCollectBook(book, Integer.valueOf(uid), new ContentValues());
        }
        openDatabase().setTransactionSuccessful();
        openDatabase().endTransaction();
    }

    /**
     * Removes the first entry whose Id equals bookId; no match, a null list or an empty list
     * leaves the list as it is. bookId must not be null, since equals is called on it.
     */
    private void removeBookById(List<Entity.Book> books, String bookId) {
        int index = -1;
        if (books != null && books.size() > 0) {
            for (int i = 0; i < books.size(); i++) {
                if (bookId.equals(books.get(i).Id)) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            books.remove(index);
        }
    }

    /**
     * Sets chapter.Id to chapterId on the caller's object, then updates by chapter id and inserts
     * with isRead 0 and progress -1 when no row changed. A null chapter does nothing.
     */
    public void ensureChapter(Entity.Chapter chapter, String chapterId) {
        if (chapter == null) return;
        ContentValues readValues = new ContentValues();
        readValues.put("isRead", 0);
        readValues.put("progress", -1);
        ContentValues values = new ContentValues();
        chapter.Id = chapterId;
        int eff = updateChapterValues(chapter, values);
        if (eff == 0) {
            insertChapter(chapter, readValues);
        }
    }

    /**
     * Update-or-insert for a whole chapter directory in one transaction; each chapter's BookId is
     * set to book.Id on the caller's objects first. Rows are matched by chapter id alone. A null
     * book or list does nothing, and an exception is swallowed.
     */
    public void saveChapterList(Entity.Book book, List<Entity.Chapter> chapters) {
        if (book == null || chapters == null) {
            return;
        }
        try {
            openDatabase().beginTransaction();
            ContentValues readValues = new ContentValues();
            readValues.put("isRead", 0);
            readValues.put("progress", -1);
            ContentValues values = new ContentValues();
            for (Entity.Chapter chapter : chapters) {
                chapter.BookId = book.Id;
                int eff = updateChapterValues(chapter, values);
                if (eff == 0) {
                    insertChapter(chapter, readValues);
                }
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * For each book, marks the existing row as history or, when none exists, inserts a history row
     * with userId 0; all in one transaction.
     */
    public void addHistoryBooks(ArrayList<Entity.Book> books) {
        openDatabase().beginTransaction();
        for (int i = 0; i < books.size(); i++) {
            Entity.Book book = books.get(i);
            int changed = markHistoryOnly(book);
            if (changed == 0) {
                addHistoryBook(book, 0);
            }
        }
        openDatabase().setTransactionSuccessful();
        openDatabase().endTransaction();
    }

    /**
     * Runs updateLatestChapter for each book in one transaction; an exception is swallowed.
     */
    public void updateLatestChaptersBatch(ArrayList<Entity.Book> books) {
        try {
            openDatabase().beginTransaction();
            for (int i = 0; i < books.size(); i++) {
                updateLatestChapter(books.get(i));
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Only the vip column of each listed book is rewritten, in one transaction.
     */
    public void updateVipBatch(ArrayList<Entity.Book> books) {
        try {
            openDatabase().beginTransaction();
            for (int i = 0; i < books.size(); i++) {
                Entity.Book book = books.get(i);
                ContentValues values = new ContentValues();
                values.put("vip", book.Vip);
                openDatabase().update(
                        BookMarkTable.bookTable,
                        values,
                        "bookid=?",
                        new String[]{book.Id});
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Plain inserts with no update attempt; each chapter's BookId is set to bid, all in one
     * transaction.
     */
    public void insertChapterList(List<Entity.Chapter> chapters, String bid) {
        try {
            openDatabase().beginTransaction();
            ContentValues readValues = new ContentValues();
            readValues.put("isRead", 0);
            readValues.put("progress", -1);
            for (Entity.Chapter s : chapters) {
                s.BookId = bid;
                insertChapter(s, readValues);
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Inserts chapters with their link ids and purchase state; a missing link id becomes 0, and a
     * non-numeric one throws, which leaves the transaction unsuccessful so every insert of the
     * call rolls back. The finally block ends the transaction only if one is still open.
     */
    public void insertChaptersWithLinks(ArrayList<Entity.Chapter> chapters) {
        try {
            openDatabase().beginTransaction();
            ContentValues readValues = new ContentValues();
            readValues.put("isRead", 0);
            readValues.put("progress", -1);
            for (Entity.Chapter c : chapters) {
                // Overwritten on each pass, so one chapter's links and purchase state never carry
                // over to the next insert.
                readValues.put("prevId",
                        Integer.valueOf(TextUtils.isEmpty(c.PreviousId) ? "0" : c.PreviousId));
                readValues.put("nextId",
                        Integer.valueOf(TextUtils.isEmpty(c.NextId) ? "0" : c.NextId));
                readValues.put("isBuy", c.Purchased);
                insertChapter(c, readValues);
            }
            openDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (openDatabase().inTransaction()) {
                openDatabase().endTransaction();
            }
        }
    }

    /**
     * Same update-or-insert as saveChapterList, with the book id given as a string.
     */
    public void saveChaptersOfBook(List<Entity.Chapter> chapters, String bid) {
        try {
            openDatabase().beginTransaction();
            ContentValues readValues = new ContentValues();
            readValues.put("isRead", 0);
            readValues.put("progress", -1);
            ContentValues values = new ContentValues();
            for (Entity.Chapter s : chapters) {
                s.BookId = bid;
                int eff = updateChapterValues(s, values);
                if (eff == 0) {
                    insertChapter(s, readValues);
                }
            }
            openDatabase().setTransactionSuccessful();
            openDatabase().endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Matches by chapter id alone and returns the rows changed; callers treat 0 as the signal to
     * insert.
     */
    public int updateChapterValues(Entity.Chapter chapter, ContentValues values) {
        putChapterValues(chapter, values);
        return openDatabase().update(BookMarkTable.chapterTable, values,
                "chapterid=?", new String[]{chapter.Id});
    }

    /**
     * Writes the type into the book's auto column; returns the rows changed.
     */
    public int setAutoFlag(String bid, int type) {
        ContentValues values = new ContentValues();
        values.put("auto", type);
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bid});
    }

    /**
     * The time is passed through NetworkUtil.encodeTime before it is stored in
     * clickLastUpdateTime, the optional column fillBook reads when present.
     */
    public int updateClickTime(String bid, String updateTime) {
        ContentValues values = new ContentValues();
        values.put("clickLastUpdateTime", NetworkUtil.encodeTime(updateTime));
        return openDatabase().update(BookMarkTable.bookTable, values,
                "bookid=?", new String[]{bid});
    }

    /**
     * Stores the reading progress and marks the chapter read; the rows are matched by chapter id.
     */
    public void markChapterRead(int progress, String cid) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("isRead", 1);
        openDatabase().update(BookMarkTable.chapterTable,
                values, "chapterid=?", new String[]{cid});
    }

    /**
     * Writes a bookmark row with numeric ids; type, flag, percent1, percent2 and create_time are
     * not set.
     */
    public void insertBookmark(int uid, int cid, String chapter, int bid, int progress, String percent, String reference) {
        ContentValues values = new ContentValues();
        values.put("userId", uid);
        values.put("chapterid", cid);
        values.put("chaptername", chapter);
        values.put("bookid", bid);
        values.put("progress", progress);
        values.put("percent", percent);
        values.put("reference", reference);
        openDatabase().insert(BookMarkTable.bookmarkTable, null, values);
    }

    /**
     * Stores the bookmark with type "6", flag "1" and create_time in epoch seconds; reaProgress,
     * chapterContentLength and fileName are not written. Returns the row id or -1.
     */
    public long insertBookmarkInfo(Entity.BookMarkInfo bookmark) {
        ContentValues values = new ContentValues();
        values.put("userId", bookmark.userId);
        values.put("chapterid", bookmark.chapterId);
        values.put("chaptername", bookmark.chapterName);
        values.put("bookid", bookmark.bookId);
        values.put("percent", bookmark.percent);
        values.put("create_time", System.currentTimeMillis() / 1000 + "");
        values.put("type", "6");
        values.put("flag", "1");
        values.put("reference", bookmark.reference);
        return openDatabase().insert(BookMarkTable.bookmarkTable, null, values);
    }

    /**
     * Copies every bookmark field, including type, flag and file name as given, and stamps
     * create_time in epoch seconds; returns the row id or -1. No duplicate check is made here.
     */
    public long insertBookmarkWithFile(Entity.BookMarkInfo bookmark) {
        ContentValues values = new ContentValues();
        values.put("userId", bookmark.userId);
        values.put("chapterid", bookmark.chapterId);
        values.put("chaptername", bookmark.chapterName);
        values.put("bookid", bookmark.bookId);
        values.put("percent1", bookmark.reaProgress);
        values.put("percent2", bookmark.chapterContentLength);
        values.put("percent", bookmark.percent);
        values.put("create_time", System.currentTimeMillis() / 1000 + "");
        values.put("type", bookmark.type);
        values.put("flag", bookmark.flag);// 1为正常书签 2为自动书签
        values.put("filename", bookmark.fileName);
        values.put("reference", bookmark.reference);
        return openDatabase().insert(BookMarkTable.bookmarkTable, null, values);
    }

    /**
     * Saves an auto bookmark (flag "2"), replacing the earlier ones for the same target, inside
     * one transaction; synchronized so two saves on this helper cannot interleave their delete and
     * insert. The context argument is the one used for the session user id.
     */
    public synchronized void autoSaveBookmark(Context context, Entity.BookMarkInfo bookmark, String fileType) {
        if (bookmark == null) {
            Logger.error(log, "autoSaveBookMark----保存书签出错！info is null");
            return;
        }
        // Overwrites the bookmark's userId with the session user's numeric id; a non-numeric id
        // throws before any transaction begins.
        bookmark.userId = Integer.valueOf(UserSession.getUser().Id);
        Logger.info(log, "autoSaveBookMark-----保存书签：" + bookmark.toString());
        try {
            openDatabase().beginTransaction();
            String uId = UserSession.getUserId(context);
            if (bookmark.chapterId == null) {
                bookmark.chapterId = "0";
            }
            if (bookmark.bookId == null) {
                bookmark.bookId = "0";
            }
            if (bookmark.reaProgress == null) {
                bookmark.reaProgress = "0";
            }
            if (bookmark.percent == null) {
                bookmark.percent = "0";
            }
            Entity.BookMarkInfo oldInfo = null;
            // txt and umd positions are matched on percent, other types on percent1 (reaProgress);
            // only flag "2" rows are looked up.
            if (fileType != null
                    && ("txt".equals(fileType) || "umd".equals(fileType))) {
                oldInfo = findBookmarkByPercent(uId, bookmark.chapterId, bookmark.bookId,
                        bookmark.percent, "2");
            } else {
                oldInfo = findBookmarkByReadProgress(uId, bookmark.chapterId, bookmark.bookId,
                        bookmark.reaProgress, "2");
            }
            // Nothing is written when a matching auto bookmark already exists. Otherwise the old
            // auto rows are deleted and the new one inserted, and the transaction is marked
            // successful only when both steps succeed, so a failed insert also rolls back the
            // delete.
            if (oldInfo == null) {
                boolean flag = deleteBookmarkRows(bookmark, true, false);
                if (flag && insertBookmarkWithFile(bookmark) > -1) {
                    Logger.error(log, "autoSaveBookMark-----自动保存书签成功");
                    openDatabase().setTransactionSuccessful();
                } else {
                    Logger.error(log, "autoSaveBookMark----自动保存书签出错");
                }
            } else {
                Logger.error(log, "autoSaveBookMark------书签已经存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends the transaction on each path; without setTransactionSuccessful any delete made
            // above is rolled back.
            if (openDatabase() != null && openDatabase().inTransaction()) {
                openDatabase().endTransaction();
            }
        }
    }

    /**
     * Same flow as the other overload, but the duplicate test goes through bookmarkExists, which
     * compares user, chapter, book, percent1, flag, type and file name and fills null fields with
     * defaults first.
     */
    public synchronized void autoSaveBookmark(Entity.BookMarkInfo info) {
        if (info == null) {
            Logger.error(log, "autoSaveBookMark----保存书签出错！info is null");
            return;
        }
        info.userId = Integer.valueOf(UserSession.getUser().Id);
        Logger.info(log, "autoSaveBookMark-----保存书签：" + info.toString());
        try {
            openDatabase().beginTransaction();
            if (info.chapterId == null)
                info.chapterId = "0";
            if (info.bookId == null)
                info.bookId = "0";
            if (info.reaProgress == null)
                info.reaProgress = "0";
            if (info.fileName == null)
                info.fileName = "";
            boolean isExist = bookmarkExists(info);
            if (!isExist) {
                boolean flag = deleteBookmarkRows(info, true, false);
                if (flag && insertBookmarkWithFile(info) > -1) {
                    Logger.error(log, "autoSaveBookMark-----自动保存书签成功");
                    openDatabase().setTransactionSuccessful();
                } else {
                    Logger.error(log, "autoSaveBookMark----自动保存书签出错");
                }
            } else {
                Logger.error(log, "autoSaveBookMark------书签已经存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (openDatabase() != null && openDatabase().inTransaction()) {
                openDatabase().endTransaction();
            }
        }
    }

    /**
     * Builds the delete for the auto rows (flag '2') that a new auto bookmark replaces, runs it on
     * the shared handle and returns true. Type "1" rows are matched by book and user; types "7",
     * "8" and "9" by file name for any user. Any other type is logged and returns false, which the
     * callers treat as a failed save. An SQL error propagates to the caller's catch.
     */
    private boolean deleteBookmarkRows(Entity.BookMarkInfo bookmark,
                                       boolean onlyDeleteAuto, boolean deleteNormal) throws Exception {
        if (bookmark == null) {
            Logger.error(log, "deletBookMark-----删除书签时 info 或者 db 为空");
            return false;
        }
        StringBuilder builder = new StringBuilder();
        List<Object> bindArgs = new ArrayList<>();
        if ("1".equals(bookmark.type)) {
            if (bookmark.userId == 0) {
                builder.append("delete from BOOKMARK where ");
            } else if (onlyDeleteAuto) {
                builder.append("delete from BOOKMARK where ");
            }
            builder.append("type = '1' and flag = '2' and bookid = ? ");
            bindArgs.add(bookmark.bookId);
            // User 0 also matches rows with a null userId; any other id is written into the SQL
            // text, so type "1", userId 42 and bookId "9" give the condition type = '1' and flag =
            // '2' and bookid = ? and userId = '42' with "9" bound.
            if (bookmark.userId == 0) {
                builder.append("and (userId is null or userId = 0)");
            } else {
                builder.append("and userId = '");
                builder.append(bookmark.userId);
                builder.append("' ");
            }
        } else {
            if (!"7".equals(bookmark.type)
                    && !"8".equals(bookmark.type)
                    && !"9".equals(bookmark.type)) {
                Logger.error(log, "deletBookMark-----删除书签时书签类型不是1，3，4，5："
                        + bookmark.type);
                return false;
            }
            builder.append("delete from BOOKMARK where ");
            // The type here is one of "7", "8" or "9", checked just above, before it is placed in
            // the SQL text; the file name is bound as an argument.
            builder.append("type = '" + bookmark.type + "' and flag = '2' and filename = ? ");
            bindArgs.add(bookmark.fileName);
            bookmark.fileName.toLowerCase().endsWith(".txt");
        }
        openDatabase().execSQL(builder.toString(), bindArgs.toArray());
        Logger.info(log, "deletBookMark-----deleteBookMark:" + builder.toString());
        return true;
    }

    /**
     * Writes the encoded chapter text to CHAPTER_CACHE_DIR/bookId/chapterId and marks the chapter
     * row as downloaded. Null or empty content does nothing. Every failure is swallowed, including
     * a non-numeric PreviousId or NextId; a missing one counts as 0.
     */
    public void saveChapterContent(Entity.Chapter chapter) {
        try {
            if (chapter == null)
                return;
            if (chapter.Content == null || chapter.Content.length() <= 0)
                return;

            // A missing link id counts as 0 (no link data), so the text is still stored.
            int pid = TextUtils.isEmpty(chapter.PreviousId) ? 0 : Integer.valueOf(chapter.PreviousId);
            int nid = TextUtils.isEmpty(chapter.NextId) ? 0 : Integer.valueOf(chapter.NextId);

            Logger.debug(log, "updateChapterContent bookId,chapterId,previd,nextid,vip: "
                    + chapter.BookId + ", " + chapter.Id
                    + ", " + pid + ", " + nid + ", " + chapter.IsVip);

            ContentValues values = new ContentValues();
            values.put("bookId", chapter.BookId);
            values.put("isVip", chapter.IsVip);
            values.put("isDownload", 1);

            // Both ids 0 means no link data, so the row's stored prevId and nextId are left as
            // they are; PreviousId "" with NextId "105" gives 0 and 105, and both are written.
            if (pid != 0 || nid != 0) {
                values.put("prevId", pid);
                values.put("nextId", nid);
            }

            String content = ChapterContentCodec.encode(chapter.Content, chapter.IsVip);
            // When the codec returns null, a fixed placeholder text is written as the file instead
            // and the row is marked as not downloaded.
            if (content == null) {
                content = "该章节内容不存在";
                values.put("isDownload", 0);
            }
            // A failed row update is logged and the file is still written.
            try {
                openDatabase().update(BookMarkTable.chapterTable, values,
                        "chapterid=?", new String[]{chapter.Id});
            } catch (Exception e) {
                Logger.error(log, "更新章节表异常，数据库已满");
            }

            FileUtils.createDir(PathConstants.CHAPTER_CACHE_DIR + chapter.BookId);
            FileUtils.writeFile(PathConstants.CHAPTER_CACHE_DIR + chapter.BookId + "/" + chapter.Id, content);

        } catch (Throwable ex) {
        }
    }

    /**
     * Writes prevId and nextId onto the chapter row and rewrites its cache file from the encoded
     * Content, returning true; both ids 0 returns false with nothing written. Both ids must be
     * numeric strings, since Integer.valueOf throws NumberFormatException for null, empty or other
     * text.
     */
    public boolean updateChapterLinks(Entity.Chapter chapter, int isVip) {
        if (chapter == null)
            return false;

        int pid = Integer.valueOf(chapter.PreviousId);
        int nid = Integer.valueOf(chapter.NextId);

        if (pid == 0 && nid == 0)
            return false;

        ContentValues values = new ContentValues();
        values.put("bookId", chapter.BookId);
        values.put("prevId", pid);
        values.put("nextId", nid);

        openDatabase().update(BookMarkTable.chapterTable, values,
                "chapterid=?", new String[]{chapter.Id});

        String content = ChapterContentCodec.encode(chapter.Content, chapter.IsVip);
        FileUtils.createDir(PathConstants.CHAPTER_CACHE_DIR + chapter.BookId);
        FileUtils.writeFile(PathConstants.CHAPTER_CACHE_DIR + chapter.BookId + "/" + chapter.Id, content);

        return true;
    }

    /**
     * Runs deleteNoticeSql with no bind values.
     */
    public void deleteAllNotices() {
        openDatabase().execSQL(BookMarkTable.deleteNoticeSql, new String[]{});
    }

    /**
     * Inserts one notice with content, title, url and time; a null item does nothing.
     */
    public void insertNoticeItem(Entity.NoticeItem item) {
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("noticecontent", item.noticeContent);
        values.put("notice_title", item.noticeTitle);
        values.put("notice_url", item.noticeUrl);
        values.put("notice_time", item.noticeTime);
        openDatabase().insert(BookMarkTable.noticeTable, null, values);
    }

    /**
     * Replaces the stored notices only when items is non-empty; a null or empty list keeps them.
     * The delete and the inserts run as separate statements with no transaction.
     */
    public void saveNotices(List<Entity.NoticeItem> items) {
        if (items != null && items.size() > 0) {
            deleteAllNotices();
            for (Entity.NoticeItem i : items) {
                insertNoticeItem(i);
            }
        }
    }

    /**
     * Maps each notice row into a NoticeItem; an empty table gives an empty list.
     */
    public List<Entity.NoticeItem> queryNotices() {
        Cursor cursor = openDatabase().rawQuery(BookMarkTable.selectAllNoticeSql, null);
        List<Entity.NoticeItem> items = new ArrayList<Entity.NoticeItem>();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return items;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Entity.NoticeItem n = new Entity.NoticeItem();
            n.noticeContent = (cursor.getString(cursor.getColumnIndex("noticecontent")));
            n.noticeTitle = (cursor.getString(cursor.getColumnIndex("notice_title")));
            n.noticeUrl = (cursor.getString(cursor.getColumnIndex("notice_url")));
            n.noticeTime = (cursor.getString(cursor.getColumnIndex("notice_time")));
            items.add(n);
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    /**
     * Binds the two ids, book first, to deleteBookmarkByBookAndUserSql.
     */
    public void deleteBookmarkByBookAndUser(int bookId, int userId) {
        openDatabase().execSQL(BookMarkTable.deleteBookmarkByBookAndUserSql,
                new Object[]{bookId, userId});
    }

    /**
     * Runs deleteTxtCatalogSql with no bind values.
     */
    public void deleteAllTxtCatalog() {
        openDatabase().execSQL(BookMarkTable.deleteTxtCatalogSql,
                new String[]{});
    }

    /**
     * Drops the stored chapter directories of every book, so each is fetched again from the server
     * when the book is next opened. The cached chapter files are kept.
     */
    public void reloadChapterDirectory() {
        deleteAllChapters();
    }

    /**
     * Empties the chapter cache: the chapter rows and every file under CHAPTER_CACHE_DIR.
     */
    public void resetCache() {
        deleteAllChapters();
        FileUtils.deleteDir(PathConstants.CHAPTER_CACHE_DIR);
    }

    /**
     * Runs after the cached chapter files were deleted, and drops the chapter rows that described
     * them.
     */
    public void clearAll() {
        deleteAllChapters();
    }

    // The names other areas call, each delegating to the method above that does the work.

    // Folder
    public List<Entity.BookFolder> getFolders(String userId) { return queryFolders(userId); }

    public List<Entity.BookFolder> getBookFolders(String userId) { return queryFolders(userId); }

    public ArrayList<Entity.Book> getBooksInFolder(Entity.BookFolder folder) {
        return queryBooksByFolder(folder);
    }

    public ArrayList<Entity.Book> getFolderBooks(String name, String userId) {
        return queryBooksInFolder(name, userId);
    }

    public void saveFolders(ArrayList<Entity.BookFolder> folders) { insertFolders(folders); }

    public long addFolder(Entity.BookFolder folder) { return insertFolder(folder); }

    public int updateFolder(Entity.BookFolder folder) { return updateFolderCount(folder); }

    public int updateFolderName(Entity.BookFolder folder, String oldName) {
        return renameFolder(folder, oldName);
    }

    public void setBookFolder(Entity.Book book, String folder) { moveBookToFolder(book, folder); }

    public void updateBooksFolder(ArrayList<Entity.Book> books, String folder) {
        moveBooksToFolder(books, folder);
    }

    // READTIME
    public ArrayList<Entity.ReadTime> getReadTimes() { return queryReadTimes(); }

    // LOCALBOOK
    public ArrayList<Entity.Book> loadBooks(int pageSize) { return queryLocalBooks(pageSize); }

    /**
     * The one-argument insertBook and addBook write a local-file row through insertLocalBook; the
     * overloads that also take a uid, further down, add a history row instead.
     */
    public long insertBook(Entity.Book book) { return insertLocalBook(book); }

    public long addBook(Entity.Book book) { return insertLocalBook(book); }

    public void insertBooks(List<Entity.Book> books) { insertLocalBooks(books); }

    /**
     * Deletes the local-file row matched by path and user id; the file on disk is not touched
     * here.
     */
    public void removeFromShelf(Entity.Book book) { deleteLocalBook(book); }

    /**
     * Stamps the local book's insertTime with the current milliseconds through updateInsertTime.
     */
    public void markOpened(String path) { updateInsertTime(path); }

    public void clearTxtCache(String path) { deleteTxtCatalog(path); }

    public void deleteBookRecord(String path) { deleteBookmarkByFilename(path); }

    // Book
    public Entity.Book getBook(String bookId) { return findBook(bookId); }

    public Entity.Book getBookById(String bookId) { return findBook(bookId); }

    /**
     * 1 when a row for the book exists, 0 otherwise.
     */
    public int containsBook(Entity.Book book) { return bookExists(book.Id) ? 1 : 0; }

    public boolean isFavorite(String userId, String bookId) { return isCollected(userId, bookId); }

    public ArrayList<Entity.Book> getFavBooks(String userId) { return queryCollectedBooks(userId); }

    public ArrayList<Entity.Book> getUngroupedBooks(String userId) {
        return queryUnsortedBooks(userId);
    }

    /**
     * getBookcase, getHistoryBooks and loadBookList all return the same history list from
     * queryHistoryBooks.
     */
    public ArrayList<Entity.Book> getBookcase() { return queryHistoryBooks(); }

    public ArrayList<Entity.Book> getHistoryBooks() { return queryHistoryBooks(); }

    public ArrayList<Entity.Book> loadBookList() { return queryHistoryBooks(); }

    public void insertBook(Entity.Book book, int uid) { addHistoryBook(book, uid); }

    public void addBook(Entity.Book book, int uid) { addHistoryBook(book, uid); }

    /**
     * New rows added through this path get userId 0, as addHistoryBooks inserts them.
     */
    public void saveBooks(ArrayList<Entity.Book> books) { addHistoryBooks(books); }

    /**
     * The row is matched by bookId, not by book.Id.
     */
    public int saveBookRecord(Entity.Book book, String bookId) { return markHistory(book, bookId); }

    /**
     * Removes the book from the history shelf.
     */
    public int saveBook(Entity.Book book, String userId) { return unsetHistory(book, userId); }

    /**
     * Stores the author fetched for a book whose author was missing.
     */
    public int updateBook(Entity.Book book) { return updateAuthor(book); }

    /**
     * A local book (one with a file path) moves from the old path given to its new bookPath; any
     * other book is marked as history under the id given.
     */
    public void updateBook(Entity.Book book, String pathOrId) {
        // A null book takes the else branch, where markHistory returns 0 without writing.
        if (book != null && book.bookPath != null) {
            updateLocalBookPath(book, pathOrId);
        } else {
            markHistory(book, pathOrId);
        }
    }

    public void recordRead(String bookId) { updateReadTime(bookId); }

    public void touchBook(String bookId) { updateReadTime(bookId); }

    /**
     * Uncollects rather than deleting outright: books still in history keep their rows.
     */
    public void deleteBooks(List<Entity.Book> books) { cancelCollectList(books); }

    /**
     * Full sync of the user's collected set: books absent from the list are uncollected.
     */
    public void updateBookcase(ArrayList<Entity.Book> books, int uid) {
        collectAllBooks(books, uid);
    }

    /**
     * Only each book's latest chapter, chapter id and update time are written.
     */
    public void setBookcaseList(ArrayList<Entity.Book> books) { updateLatestChaptersBatch(books); }

    /**
     * Only the vip column of each book is rewritten.
     */
    public void replaceBooks(ArrayList<Entity.Book> books) { updateVipBatch(books); }

    // Chapter
    public Entity.Chapter getChapter(String bookId, String chapId) {
        return findChapter(bookId, chapId);
    }

    public ArrayList<Entity.Chapter> getChapters(String bookId) { return queryChapters(bookId); }

    public ArrayList<Entity.Chapter> getChapterList(String bookId) { return queryChapters(bookId); }

    /**
     * Checks for the cache file only, through hasChapterContent.
     */
    public boolean isChapterCached(String bookId, String chapId) {
        return hasChapterContent(bookId, chapId);
    }

    public int getVolumeId(String chapId) { return queryRollId(chapId); }

    public String getChapterTitle(String chapId) { return queryChapterName(chapId); }

    public String getUpdateTime(String bookId, String chapId) {
        return queryChapterUpdateTime(bookId, chapId);
    }

    public String getLastUpdateTime(String bookId, String chapId) {
        return queryChapterUpdateTime(bookId, chapId);
    }

    public String getLastUpdateTime(String bookId) { return queryLastUpdateTime(bookId); }

    public String getLastChapterId(String bookId) { return queryLastUpdateTime(bookId); }

    /**
     * Non-empty when the book has a stored chapter directory.
     */
    public String getBookSourceUrl(String bookId) { return queryLastUpdateTime(bookId); }

    public void setLastUpdateTime(String updateTime, String bookId, String chapId) {
        updateChapterUpdateTime(updateTime, bookId, chapId);
    }

    public List<Integer> queryBookFiles(String bookId) { return queryChapterIdsByRoll(bookId); }

    /**
     * Writes as well as reads: stores the chapter through upsertChapter and returns its 1, 2 or
     * -1.
     */
    public long getChapterStatus(Entity.Chapter chapter) { return upsertChapter(chapter); }

    public long saveChapter(Entity.Chapter chapter) { return upsertChapter(chapter); }

    /**
     * A chapter fetched with its text has the text cached; a directory entry without text is
     * added to or updated in the stored directory.
     */
    public void insertChapter(Entity.Chapter chapter) {
        if (chapter != null && !TextUtils.isEmpty(chapter.Content)) {
            saveChapterContent(chapter);
        } else {
            upsertChapter(chapter);
        }
    }

    public void insertBookChapters(Entity.Book book, List<Entity.Chapter> chapters) {
        saveChapterList(book, chapters);
    }

    /**
     * Stores the chapter directory exactly as insertBookChapters does.
     */
    public void saveBookmarks(Entity.Book book, List<Entity.Chapter> chapters) {
        saveChapterList(book, chapters);
    }

    /**
     * The ArrayList overload also stores link ids and purchase state through
     * insertChaptersWithLinks; the List overload below sets the book id and inserts plain rows.
     */
    public void insertChapters(ArrayList<Entity.Chapter> chapters) {
        insertChaptersWithLinks(chapters);
    }

    public void insertChapters(List<Entity.Chapter> chapters, String bookId) {
        insertChapterList(chapters, bookId);
    }

    // Bookmark
    public void commitBookMark(Entity.BookMarkInfo info) { autoSaveBookmark(info); }

    /**
     * Compares all key fields after filling null ones with defaults on the caller's object.
     */
    public boolean isBookMarkExist(Entity.BookMarkInfo info) { return bookmarkExists(info); }

    /**
     * Inserts directly, with no duplicate check and no removal of older auto rows, unlike
     * commitBookMark.
     */
    public long addBookMark(Entity.BookMarkInfo info) { return insertBookmarkWithFile(info); }

    public void clearBookmarks(String bookId) { deleteBookmarksByBook(bookId); }

    /**
     * removeBookmark, removeEpubBookmark and this class's three-string deleteBookmark run the same
     * delete on flag "1" rows.
     */
    public void removeBookmark(String filename, String param1, String userId) {
        deleteFileBookmark(filename, param1, userId);
    }

    public void removeEpubBookmark(String filename, String param1, String userId) {
        deleteFileBookmarkOfUser(filename, param1, userId);
    }

    public void deleteBookmark(String filename, String param1, String userId) {
        deleteFileBookmarkSelected(filename, param1, userId);
    }
}
