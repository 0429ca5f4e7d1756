/*
 * Answers the local server's book-list request with a JSON array of book files. handle lists the
 * book directory and keeps plain, non-hidden files. A file is kept when its extension equals one
 * of BookFileFilter.BOOK_EXTENSIONS, ignoring case, and its full path is a key in the
 * SharedPreferences given at construction. It then writes a raw HTTP 200 response, with each
 * file's name and size, straight to the connection's output stream. LocalHttpServer calls matches
 * with the request target and, on a match, handle on the same connection.
 */
package com.nornenex.bookshelf.local;

import android.content.SharedPreferences;

import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.StoragePaths;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListHandler implements RequestHandler {

    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
        public String tag() {
            return BookListHandler.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private SharedPreferences preferences;

    public BookListHandler(SharedPreferences prefs) {
        preferences = prefs;
    }

    @Override
    public boolean matches(String uri) {
        // Matching is by substring, so any target that contains this query text matches, whatever
        // its path.
        return uri.contains("?action=getBooksList");
    }

    @Override
    public void handle(String uri, HttpConnection con) throws Exception {
        ArrayList<String> fileList = new ArrayList<>();
        File file = new File(StoragePaths.getBookDirectory());
        String[] filterType = BookFileFilter.BOOK_EXTENSIONS;
        String[] fileTmps = file.list();
        // File.list returns null when the directory is missing or unreadable; treating that as
        // empty still produces a "[]" response.
        if (fileTmps == null) {
            fileTmps = new String[0];
        }
        try {
            for (int i = 0; i < fileTmps.length; i++) {
                Logger.log(logConfig, "GetBookList--->loadData--->fileTmps[i]:" + fileTmps[i]);
                // The entry name is appended directly to the directory string, so the path is
                // right only if that string ends with a separator.
                File fileItem = new File(StoragePaths.getBookDirectory() + fileTmps[i]);
                if (fileItem.isFile() && !fileItem.isHidden()) {
                    String fileType = FileUtils.getFileExtension(fileTmps[i]);
                    Logger.log(logConfig, "GetBookList--->loadData--->fileType:" + fileTmps[i]);

                    for (int j = 0; j < filterType.length; j++) {
                        if (fileType.equalsIgnoreCase(filterType[j])) {
                            // With no preferences, no file is ever added and the reply is an empty
                            // array.
                            if (preferences != null) {
                                // Only books whose full path was recorded as a preference key are
                                // listed; other matching files are skipped.
                                if (preferences.contains(StoragePaths.getBookDirectory() + fileTmps[i])) {
                                    fileList.add(fileTmps[i]);
                                }
                            }
                            // Stopping at the first matching extension keeps each file name from
                            // being considered more than once.
                            break;
                        }
                    }
                }
            }
            // A size is never negative, so the response is written whenever the listing succeeds,
            // including for an empty list.
            if (fileList.size() >= 0) {
                JSONArray jsonArray = new JSONArray();
                for (int k = 0; k < fileList.size(); k++) {
                    JSONObject jsonObject = new JSONObject();
                    String bookName = fileList.get(k);
                    Logger.log(logConfig, "GetBookList--->loadData--->bookname:" + bookName);

                    // A JSON failure drops only that entry; the remaining books are still listed.
                    try {
                        jsonObject.put("name", bookName);
                        jsonObject.put("size", FileUtils.getFileSize(StoragePaths.getBookDirectory() + bookName));
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Logger.log(logConfig, "GetBookList--->loadData--->booklist json:" + jsonArray.toString());
                // Content-Length counts UTF-8 bytes rather than characters, so names with
                // non-ASCII text still get a matching length.
                byte[] bytearr = jsonArray.toString().getBytes("utf-8");
                if (bytearr != null) {
                    int fileLen = bytearr.length;
                    PrintStream ps = new PrintStream(con.getOutputStream());
                    ps.print("HTTP/1.1 200 OK\r\n");
                    ps.print("Accept-Ranges:none\r\n");
                    ps.print("Connection:close\r\n");
                    ps.print("Content-Length:" + fileLen + "\r\n");
                    ps.print("Content-Type:application/json\r\n");
                    ps.print("Server:liteserver\r\n");
                    ps.print("\r\n");
                    ps.write(bytearr);
                }
            }
        } catch (Exception e) {
            // Exceptions are printed here and not rethrown, so LocalHttpServer's 500 reply is
            // never sent for failures inside this handler.
            e.printStackTrace();
        }
    }
}
