/*
 * Decides which directory entries to show as books or images. Directories pass only if the
 * constructor asked for them. Any other entry passes when the text after its last dot,
 * upper-cased, is in the extension set given to the constructor.
 */
package com.nornenex.bookshelf.local;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;

public class BookFileFilter implements FilenameFilter {
    private HashSet<String> extensions = new HashSet<String>();
    private boolean includeDirectories = false;
    public static final String[] BOOK_EXTENSIONS = {"TXT", "EPUB", "UMD"};
    public static final String[] IMAGE_EXTENSIONS = {"JPG", "JPEG", "PNG", "BMP"};
    public File directory;
    public boolean hidden;

    public BookFileFilter(String[] exts, boolean addDirs) {
        includeDirectories = addDirs;
        if (exts != null) {
            extensions.addAll(Arrays.asList(exts));
        }
    }

    public boolean isExtensionAllowed(String ext) {
        // Only the argument is upper-cased, so lower-case entries passed to the constructor never
        // match, while "epub" becomes "EPUB" and matches BOOK_EXTENSIONS.
        return extensions.contains(ext.toUpperCase());
    }

    @Override
    public boolean accept(File dir, String filename) {
        File file = new File(dir + File.separator + filename);
        // This is overwritten on each call, so it reflects only the last entry checked.
        hidden = file.isHidden();
        if (file.isDirectory()) return includeDirectories;
        // lastIndexOf makes "a.tar.txt" yield "txt"; a name without a dot is rejected and a
        // trailing dot yields an empty extension.
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex != -1) {
            String fileExtension = (String) filename.subSequence(dotIndex + 1, filename.length());
            return isExtensionAllowed(fileExtension);
        }
        return false;
    }

}
