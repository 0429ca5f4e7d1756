/*
 * Defines the schema and SQL text for the reading database: table names, column-name constants,
 * CREATE TABLE statements for nine tables, and the select, insert and delete strings run against
 * them. Every string is built once during class initialization from the table-name fields, so it
 * is fixed after that point. Callers combine a base statement with the WHERE and ORDER BY
 * fragments, which start with a space so they can be appended directly. The class holds no methods
 * and no state beyond these strings.
 */
package com.nornenex.app;

public class BookMarkTable {
	static int tableVersion = 1;
	/**
	 * Every SQL string below is concatenated from these names, so they must stay declared above
	 * those strings, because Java rejects forward references by simple name. Assigning a new value
	 * at runtime changes none of the already-built statements or the final aliases.
	 */
	static String chapterTableName = "CHAPTER";
	static String bookTableName = "BOOK";
	public static String bookmarkTableName = "BOOKMARK";
	static String txtCatalogTableName = "TXTCATALOG";
	static String localBookTableName = "LOCALBOOK";
	static String folderTableName = "FOLDER";
	static String readTimeTableName = "READTIME";
    static String noticeTableName = "NOTICE";
    static String fontTableName = "FONT";
	/**
	 * Not used by any statement in this class.
	 */
	public static String databaseName = "xxsyread.db";
	/**
	 * The table names under the names callers use.
	 */
	public static final String bookTable = bookTableName, chapterTable = chapterTableName,
			folderTable = folderTableName, localBookTable = localBookTableName,
			noticeTable = noticeTableName, bookmarkTable = bookmarkTableName,
			tableName = bookmarkTableName;

	/**
	 * Column names for BOOK, listed in the same order as the columns in createBookTableSql.
	 */
	public static final String bookidColumn = "bookid",
			authorNameColumn = "authorName", authorIdColumn = "authorId",
			autoColumn = "auto", classNameColumn = "className",
			classIdColumn = "classId", coverColumn = "cover",
			undoneColumn = "undone", introColumn = "intro",
			lastUpdateTimeColumn = "lastUpdateTime",
			clickLastUpdateTimeColumn = "clickLastUpdateTime",
			nextUpdateTimeColumn = "nextUpdateTime",
			readTimeColumn = "readTime", bookNameColumn = "bookName",
			recIdColumn = "recId", recTitleColumn = "recTitle",
			userIdColumn = "userId",
			lastReadChapterIdColumn = "lastreadchapterid",
			isCollectColumn = "iscollect", insertTimeColumn = "insertTime",
			isHistoryColumn = "ishistory", folderIdColumn = "folderId",
			folderNameColumn = "folderName",
			latestChapterIdColumn = "latestChapterId",
			latestChapterColumn = "latestChapter", vipColumn = "vip";

	/**
	 * Column names for CHAPTER. chapterBookIdColumn is spelled "bookId" with a capital I, while
	 * bookidColumn is "bookid".
	 */
	public static final String chapterIdColumn = "chapterid",
			chapterBookIdColumn = "bookId",
			chapterNameColumn = "chapterName", rollIdColumn = "rollId",
			chapterSortColumn = "chapterSort", prevIdColumn = "prevId",
			nextIdColumn = "nextId", isVipColumn = "isVip";

	/**
	 * bookid is the primary key, so a book can have only one row, whatever its userId. The time
	 * columns are declared DATETIME, and folder and latest-chapter ids are VARCHAR rather than
	 * INTEGER.
	 */
	public static String createBookTableSql = "CREATE TABLE IF NOT EXISTS "
			+ bookTableName
			+ "("
			+ "bookid INTEGER PRIMARY KEY,"
			+ "authorName VARCHAR(50),"
			+ "authorId INTEGER,"
			+ "auto TINYINT,"
			+ "className VARCHAR(20),"
			+ "classId INTEGER,"
			+ "cover TINYINT,"
			+ "undone VARCHAR(20),"
			+ "intro VARCHAR(4000),"
			+ "lastUpdateTime DATETIME,"
			+ "clickLastUpdateTime DATETIME,"
			+ "nextUpdateTime DATETIME,"
			+ "readTime DATETIME,"
			+ "bookName VARCHAR(50),"
			+ "recId INTEGER,"
			+ "recTitle VARCHAR(50),"
			+ "userId INTEGER,"
			+ "lastreadchapterid INTEGER,"
			+ "iscollect TINYINT,"
			+ "insertTime DATETIME"
			+ ",ishistory TINYINT"
			+ ",folderId VARCHAR(50)"
			+ ",folderName VARCHAR(50)"
			+ ",latestChapterId VARCHAR(50)"
			+ ",latestChapter VARCHAR(50)" + ",vip INTEGER" + ");";

	/**
	 * chapterid alone is the primary key, so chapter ids must be unique across all books.
	 * Per-chapter state such as isRead, isBuy and isDownload is stored as TINYINT flags beside the
	 * metadata.
	 */
	public static String createChapterTableSql = "CREATE TABLE IF NOT EXISTS "
			+ chapterTableName + "(" + "chapterid INTEGER PRIMARY KEY,"
			+ "bookId INTEGER," + "chapterName VARCHAR(50),"
			+ "rollId INTEGER," + "chapterSort INTEGER," + "prevId INTEGER,"
			+ "nextId INTEGER," + "isVip TINYINT," + "isRead TINYINT,"
			+ "length INTEGER," + "progress INTEGER,"
			+ "insertTime DATETIME," + "lastUpdateTime DATETIME,"
			+ "isBuy TINYINT," 
			+ "isDownload TINYINT," + "userId INTEGER,"
			+ "isChanging TINYINT" + ");";
	/**
	 * Key names matching FOLDER's userId, userName and folderName columns and BOOK's folderId
	 * column.
	 */
	public static final String userIdKeyShort = "userId", userNameKey = "userName",
            folderNameKey = "folderName", folderIdKey = "folderId";
	/**
	 * NOTICE has no key column, so identical notices can be stored twice. whereNoticeContentSql
	 * matches rows by their content text.
	 */
	public static String createNoticeTableSql =
                    "CREATE TABLE IF NOT EXISTS "+noticeTableName+"(noticecontent varchar(200),notice_url varchar(100),notice_title varchar(50)," +
			                "notice_time varhchar(50));";
	/**
	 * Keys spelled like the BOOKMARK columns, for example lowercase "chaptername".
	 */
	public static final String
	        bookNameKey = "bookName",
        chapterNameKey = "chaptername", chapterIdLowerKey = "chapterid",
        bookidKey = "bookid", userIdKeyLong = "userId";
	public static final String progressAltKey = "progress",
            percentColumn = "percent", percent1Column = "percent1", percent2Column = "percent2",
            createTimeColumn = "create_time", typeColumn = "type", flagColumn = "flag",
            filenameColumn = "filename", referenceColumn = "reference";
	/**
	 * BOOKMARK has no primary key. Rows are removed by bookid, by bookid plus userId, or by
	 * filename, using the delete strings at the end of this class.
	 */
	public static String createBookmarkTableSql = "CREATE TABLE IF NOT EXISTS "+bookmarkTableName+"(userId INTEGER,"+
			"chapterid INTEGER,chaptername VARCHAR(50),bookid INTEGER,progress INTEGER,percent VARCHAR(20),percent1 VARCHAR,"+
				"percent2 VARCHAR,create_time int64,type VARCHAR,flag VARCHAR,filename varchar,reference VARCHAR(200));";

	/**
	 * One row per chapter of a text file, found by its path. startindex and endindex are stored as
	 * strings, and deleteTxtCatalogByPathSql clears a whole file at once.
	 */
	public static final String createTxtCatalogTableSql = "create table if not exists "+txtCatalogTableName+
		"(id integer primary key,path varchar,chapterindex integer,chaptername varchar(50),startindex varchar(50),endindex varchar(50)"+
		",ext_txt1 varchar(50),ext_txt2 varchar(50),ext_int1 integer,ext_int2 integer)";

	//本地书相关属性
	public static final String idColumn = "_id", userIdKey = "userId", expandedNameColumn = "expandedName",
								bookPathColumn = "bookPath", lengthColumn = "length", progressColumn = "progress", isImportedColumn = "isImported",
								insertTimeKey = "insertTime", lastModifiedTimeColumn = "lastModifiedTime", userIdReadColumn = "userId",
								bookIdKey = "bookId", chapterIdKey = "chapterId", turnPageTypeColumn = "turnPageType",startTimeColumn = "startTime",
								endTimeColumn = "endTime", readTimeKey = "readTime", readWordsColumn = "readWords", ext1Column = "ext1",
								isReadColumn = "isRead", ext2Column = "ext2", ext3Column = "ext3", noticeContentColumn = "noticecontent",
								noticeUrlColumn = "notice_url", noticeTitleColumn = "notice_title", noticeTimeColumn = "notice_time",
                                nameColumn = "name",shortNameColumn = "shortName", urlColumn = "url", downloadColumn = "download",
                                importedColumn = "imported",checkedColumn = "checked";
	/**
	 * These repeat names already defined above, for example four constants here and above all hold
	 * "userId". Changing one of them does not change the others.
	 */
	public static final String lengthKey = "length", progressKey = "progress", insertTimeAltKey = "insertTime",
								lastUpdateTimeKey = "lastUpdateTime", isBuyColumn = "isBuy",
								isDownloadColumn = "isDownload", isChangingColumn = "isChanging",
								userIdKeyAlt = "userId";
	/**
	 * FOLDER column names. bookids is a single TEXT value, not a separate row per book.
	 */
	public static final String childCountColumn = "childCount", bookIdsColumn = "bookids";

	/**
	 * _id is assigned by autoincrement, which is why insertLocalBookSql leaves it out. insertTime
	 * and lastModifiedTime are int64, not DATETIME.
	 */
	public static String createLocalBookTableSql = "CREATE TABLE IF NOT EXISTS "+localBookTableName+"(_id INTEGER PRIMARY KEY autoincrement,userId INTEGER,"+
			"bookName VARCHAR(50),expandedName VARCHAR(50),bookPath VARCHAR(100),"+
			"length VARCHAR(100),progress INTEGER,isImported INTEGER,"+
				"insertTime int64,lastModifiedTime int64);";

	public static String createFolderTableSql = "CREATE TABLE IF NOT EXISTS "+folderTableName+"(_id INTEGER primary key autoincrement,"+
			"folderName VARCHAR(200),userId INTEGER,userName VARCHAR(200),"+
			"childCount INTEGER,bookids TEXT);";

	/**
	 * bookId and chapterId are VARCHAR here, while BOOK and CHAPTER store them as INTEGER.
	 */
	public static String createReadTimeTableSql = "CREATE TABLE IF NOT EXISTS "+readTimeTableName+"(_id INTEGER PRIMARY KEY autoincrement,"+
			"userId INTEGER,bookId VARCHAR(50),chapterId VARCHAR(50),"+
			"turnPageType INTEGER,startTime VARCHAR(50),endTime VARCHAR(50),readTime INTEGER,readWords INTEGER,"+
				"ext1 INTEGER,ext2 VARCHAR(50),ext3 VARCHAR(50));";

    public static String createFontTableSql = "create table if not exists "+fontTableName+
        "(name varchar(50),shortName varchar(50),url varchar(100),download tinyint,imported tinyint,checked tinyint);";

	/////////////////////////////////////////////////
	//sql语句定义
    public static String selectAllFontSql = "select * from "+fontTableName;
	public static String selectAllNoticeSql = "select * from "+noticeTableName;
	public static String selectBookIdsSql = "select bookid from "+bookTableName;
	public static String selectAllBooksSql = "SELECT * FROM "+bookTableName;

	/**
	 * The columns come back in this fixed order, so callers reading by index depend on it. For
	 * example, selectChaptersSql + whereChapterIdSql + orderByRollSql selects the row for one
	 * chapterid and sorts by rollId, then chapterSort, then chapterid.
	 */
	public static String selectChaptersSql = "SELECT chapterid,bookId,chapterName,rollId,chapterSort,prevId,nextId,isVip,isRead,length,progress,insertTime,lastUpdateTime,"
			+ "isBuy, isDownload, userId, isChanging "
			+ " FROM " + chapterTableName;
    /**
     * Sixteen columns and sixteen placeholders, bound in this listed order. chapterSort is not in
     * the list, so rows inserted this way get no chapterSort value.
     */
    public static String insertChapterSql = "insert into " + chapterTableName + "(chapterid,bookId,chapterName,rollId,prevId,nextId,isVip,isRead,"
            + "length,progress,insertTime,lastUpdateTime,isBuy,isDownload,userId,isChanging) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	public static String selectChapterIdSql = "SELECT chapterid FROM "
			+ chapterTableName;
	/**
	 * Returns a seven-column subset of BOOKMARK, in this order.
	 */
	public static String selectBookmarksSql = "SELECT userId, chapterid, chaptername, bookid, progress, percent, reference FROM "
			+ bookmarkTableName;
	public static String selectAllBookmarksSql = "SELECT * FROM "
			+ bookmarkTableName;
	/**
	 * Selects the same six columns, in the same order, that insertReadTimeSql writes.
	 */
	public static String selectReadTimeSql = "Select userId, bookId, turnPageType, startTime, endTime, readTime "
			+ "FROM " + readTimeTableName;
	/**
	 * Each WHERE and ORDER BY fragment starts with a space and is meant to be appended to a base
	 * statement above. Only one WHERE fragment can be used per statement.
	 */
	public static String whereBookIdSql = " WHERE " + bookidColumn + "=?";
	public static String whereBookIdAndUserIdSql = " WHERE " + bookidColumn
			+ "=? and " + userIdColumn + "=?";
	public static String whereChapterIdSql = " WHERE " + chapterIdColumn + "=?";
	public static String whereNoticeContentSql = " WHERE " + noticeContentColumn + "=?";
	/**
	 * Binds isCollect first, then userId. The next fragment adds folderName as a third parameter.
	 */
	public static String whereCollectAndUserSql = " WHERE " + isCollectColumn
			+ " = ? and " + "userId = ?";
	public static String whereCollectUserFolderSql = " WHERE " + isCollectColumn
			+ " = ? and " + "userId = ? and folderName = ?";
	public static String whereHistorySql = " WHERE " + isHistoryColumn
			+ " = ?";
	/**
	 * Unlike the selects that follow, this one already has its own WHERE clause, so no WHERE
	 * fragment can be appended to it.
	 */
	public static String selectRollIdSql = "SELECT " + rollIdColumn + " "
			+ " FROM " + chapterTableName + " WHERE " + chapterIdColumn + "=?";
	public static String selectIsVipSql = "SELECT " + isVipColumn + " "
			+ " FROM " + chapterTableName;
	public static String selectChapterNameSql = "SELECT " + chapterNameColumn
			+ " " + " FROM " + chapterTableName;
	public static String selectLastUpdateTimeSql = "SELECT " + lastUpdateTimeColumn + " FROM "
					+ chapterTableName;
	/**
	 * These deletes have no condition and clear the whole table unless a WHERE fragment is
	 * appended.
	 */
	public static String deleteChaptersSql = "DELETE FROM " + chapterTableName;
    public static  String deleteTxtCatalogSql = "DELETE FROM " + txtCatalogTableName;
	public static String deleteBookmarksSql = "DELETE FROM " + bookmarkTableName;
    public static String deleteNoticeSql = "DELETE FROM " + noticeTableName;
    public static String deleteReadTimeSql = "DELETE FROM " + readTimeTableName;
	/**
	 * Already has a WHERE clause. It removes only the BOOK row, not that book's chapters or
	 * bookmarks, which have their own deletes below.
	 */
	public static String deleteBookSql = "DELETE FROM " + bookTableName
			+ " WHERE bookid=?";
	public static String deleteBookmarkByBookSql = "delete from "
			+ bookmarkTableName + " where " + bookidColumn + "=?";
	/**
	 * Binds bookid first, then userId.
	 */
	public static String deleteBookmarkByBookAndUserSql = "delete from "
			+ bookmarkTableName + " where " + bookidColumn + "=? and "
			+ userIdKeyLong + "=?";
	public static String deleteChapterByBookSql = "DELETE FROM "
			+ chapterTableName + " WHERE bookId=?";
	/**
	 * The chapter-id sort breaks ties when rollId and chapterSort are equal or null. The fragment
	 * ends with a space, so more text can follow.
	 */
	public static String orderByRollSql = " ORDER BY " + rollIdColumn
			+ " ASC, " + chapterSortColumn + " ASC, " + chapterIdColumn
			+ " ASC ";
	public static String orderByReadTimeDescSql = " ORDER BY " + readTimeColumn + " DESC";
	public static String orderByInsertTimeDescSql = " order by "
			+ insertTimeColumn + " desc";
	public static String selectFolderSql = "SELECT * " + " FROM " + folderTableName;
	public static String whereUserIdSql = " WHERE " + userIdKeyShort + " = ? ";
	public static String orderByIdDescSql = " ORDER BY _id DESC";
	/**
	 * Binds folderName, then userId. A folder stored with userId 0 also matches, so it is deleted
	 * for any user who names it.
	 */
	public static String deleteFolderSql = "DELETE FROM " + folderTableName + " WHERE " + folderNameColumn + "=" + "? and "
			+ "(" + userIdKeyShort + "=" 	+ "? or " + userIdKeyShort + "=" + "0)";
	public static String whereFolderAndUserSql = " WHERE " + folderNameColumn
			+ "=? and " + userIdKeyShort + "=?";
	public static String selectLocalBookSql = "SELECT _id, userId, bookName, expandedName, bookPath, length, progress, "
			+ "isImported, insertTime, lastModifiedTime FROM " + localBookTableName;
	/**
	 * Matches the given user's rows plus rows with userId 0. With userId 7, rows for user 7 and
	 * user 0 are both returned.
	 */
	public static String whereUserOrDefaultSql = " WHERE (" + userIdKey
			+ " = ? or " + userIdKey + " = 0)";
	/**
	 * Binds bookPath, then userId. As with folders, a row stored under userId 0 is removed for any
	 * user.
	 */
	public static String deleteLocalBookSql = "DELETE FROM "
			+ localBookTableName + " WHERE " + bookPathColumn + "=? and "
			+ "(" + userIdKey + "=? " + "or " + userIdKey + "=" + "0)";
	/**
	 * Nine columns and nine placeholders, bound from userId through lastModifiedTime in the listed
	 * order.
	 */
	public static String insertLocalBookSql = "insert into " + localBookTableName
					+ "(userId,bookName,expandedName,bookPath,length,progress,"
							+"isImported,insertTime,lastModifiedTime) values("
									+ "?,?,?,?,?,?,?,?,?)";
	/**
	 * Writes only six of the READTIME columns. chapterId, readWords and the ext columns are not
	 * set by this statement.
	 */
	public static String insertReadTimeSql = "insert into "+readTimeTableName
			+"(userId,bookId,turnPageType,startTime,endTime,readTime) values(?,?,?,?,?,?)";
	public static String deleteTxtCatalogByPathSql = "delete from "+txtCatalogTableName
			+" where path=?";
	/**
	 * Deletes bookmarks by their filename column. Bookmark rows with no filename are not matched
	 * by it.
	 */
	public static String deleteBookmarkByFilenameSql = "delete from "+bookmarkTableName
			+" where "+filenameColumn+"=?";
}
