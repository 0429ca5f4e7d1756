/*
 * Static file helpers used across the app: existence and size checks, recursive delete and size,
 * directory creation, a writability probe, whole-file text reading and writing in
 * UrlConstants.CHARSET_NAME, file-name parsing, size formatting and external storage checks. Many
 * public methods are aliases that only forward to one implementation, so a behaviour change
 * belongs in that implementation. I/O failures are logged at error level through logConfig and
 * turned into false or null rather than thrown, and every stream opened here is closed in a
 * finally block by close().
 */
package com.nornenex.account;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 文件读写、删除和大小等工具。文本文件一律按 UrlConstants.CHARSET_NAME 读写。
 */
public class FileUtils {

    /**
     * Logging settings shared by every Logger call in this class: error level only, under the tag
     * "FileUtils".
     */
    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {

        @Override
        public int logLevel() {
            return Logger.LEVEL_ERROR;
        }

        @Override
        public String tag() {
            return "FileUtils";
        }
    };

    /**
     * 文件或目录是否存在；path 为 null 时为 false。
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return exists(path);
    }

    public static boolean isFileExists(String path) {
        return exists(path);
    }

    /**
     * 是否为非空的普通文件。
     */
    public static boolean contentExists(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // isFile rules out directories and length() > 0 rules out empty files, so a zero-byte file
        // counts as having no content.
        return file.isFile() && file.length() > 0;
    }

    public static boolean isValidFile(String path) {
        return contentExists(path);
    }

    /**
     * 删除文件，目录连同其内容一起删除。返回删除后该路径是否已不存在。
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        // listFiles() returns null for a plain file or an unreadable directory, which ends the
        // recursion; children go first because File.delete() fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Deleting a path that is already gone counts as success: for a missing path, delete() is
        // false but exists() is also false, so the result is true.
        return file.delete() || !file.exists();
    }

    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean deleteDir(String path) {
        return delete(path);
    }

    /**
     * 确保目录存在（含上级目录），返回目录是否存在。
     */
    public static boolean ensureDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        // The second isDirectory() covers mkdirs() returning false because the directory appeared
        // in the meantime; a path held by a regular file yields false.
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    public static boolean createDir(String path) {
        return ensureDirectory(path);
    }

    public static boolean createDirs(String path) {
        return ensureDirectory(path);
    }

    public static boolean mkdirs(String path) {
        return ensureDirectory(path);
    }

    /**
     * 该路径能否写入：已存在时看它本身，不存在时看最近的已存在上级目录（可在其中建目录和文件）。
     */
    public static boolean canWrite(String path) {
        if (path == null) {
            return false;
        }
        // Making the path absolute lets getParentFile() climb to the root instead of returning
        // null after the first segment of a relative path.
        File file = new File(path).getAbsoluteFile();
        // For "/sdcard/a/b/c.txt" where only "/sdcard" exists, the loop stops at "/sdcard" and
        // that directory's write permission decides.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.canWrite();
    }

    public static boolean isWritable(String path) {
        return canWrite(path);
    }

    /**
     * 以文本覆盖写入文件，上级目录须已存在。text 为 null 时不写，返回 false。
     */
    public static boolean writeText(String path, String text) {
        if (path == null || text == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // Truncates an existing file; a missing parent directory raises FileNotFoundException,
            // which is caught below and gives false.
            out = new FileOutputStream(path);
            out.write(text.getBytes(UrlConstants.CHARSET_NAME));
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.e(logConfig, "writeText: " + path, e);
            return false;
        } finally {
            // A failure while closing is only logged, so the true already returned stands.
            close(out);
        }
    }

    public static boolean write(String path, String text) {
        return writeText(path, text);
    }

    public static boolean writeFile(String path, String text) {
        return writeText(path, text);
    }

    /**
     * 读出整个文本文件；文件不存在或读取失败时返回 null。
     */
    public static String readText(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // Bytes are gathered in 8 KB chunks and decoded once at the end, so a multi-byte
            // character split across two chunks still decodes correctly; the whole file is held in
            // memory.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UrlConstants.CHARSET_NAME);
        } catch (IOException e) {
            Logger.e(logConfig, "readText: " + path, e);
            return null;
        } finally {
            close(in);
        }
    }

    public static String readFile(String path) {
        return readText(path);
    }

    public static String readBytes(String path) {
        return readText(path);
    }

    /**
     * 移动（重命名）文件，返回是否成功。
     */
    public static boolean moveFile(String from, String to) {
        return from != null && to != null && new File(from).renameTo(new File(to));
    }

    /**
     * 文件扩展名（不含点，小写）；没有扩展名时为 ""。
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }
        // getName() drops the directories, so a dot in a folder name is ignored: "/a.b/c" gives
        // "". Lower-casing with Locale.US keeps the default locale's case rules out of the result.
        String fileName = new File(name).getName();
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * 不含目录和扩展名的文件名；path 为 null 时返回 null。
     */
    public static String getFileTitle(String path) {
        if (path == null) {
            return null;
        }
        String fileName = new File(path).getName();
        int dot = fileName.lastIndexOf('.');
        // dot <= 0 keeps names such as ".nomedia" whole; "book.txt" gives "book" and "a.tar.gz"
        // gives "a.tar".
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    public static long getFileSize(String path) {
        // File.length() is 0 for a missing file, so a missing file and an empty one both read as
        // 0.
        return path == null ? 0 : new File(path).length();
    }

    /**
     * 目录下所有文件的总字节数；对普通文件返回其大小。
     */
    public static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // For a plain file, or a directory that cannot be listed, the entry's own length is
        // counted.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * 如 "0 KB"、"12.5 KB"、"3.2 MB"、"1.05 GB"。
     */
    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        // Sizes under 1024 bytes show as fractional KB, e.g. 512 gives "0.5 KB"; 5,000,000 gives
        // 4882.81 KB, which becomes 4.77 MB, so the result is "4.77 MB".
        double kb = size / 1024.0;
        if (kb < 1024) {
            return format.format(kb) + " KB";
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return format.format(mb) + " MB";
        }
        return format.format(mb / 1024.0) + " GB";
    }

    /**
     * 本地书扫描的起始目录（外部存储根目录）。
     */
    public static String[] getScanRoot() {
        return new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() };
    }

    public static boolean hasSdCard() {
        return StoragePaths.isExternalStorageMounted();
    }

    public static boolean isSdcardAvailable() {
        return StoragePaths.isExternalStorageMounted();
    }

    public static boolean isSdcardReady() {
        return StoragePaths.isExternalStorageMounted();
    }

    /**
     * Null is ignored so that callers can pass a stream that was never opened because its
     * constructor threw.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.e(logConfig, "close", e);
            }
        }
    }
}
