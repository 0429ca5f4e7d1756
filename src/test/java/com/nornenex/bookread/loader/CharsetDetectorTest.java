/*
 * Checks CharsetDetector on small files written to a temporary folder: one Chinese text saved as
 * UTF-8 and as GBK, and one ASCII text. Each test writes its file through write, asks the detector
 * for a charset name by File or by path, and for the Chinese cases decodes the bytes with that
 * name to prove the text comes back as written.
 */
package com.nornenex.bookread.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CharsetDetectorTest {

    private static final String TEXT = "第一章 风起\n少年站在城头，望着远处的群山，心中想着明天的路。\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String text, String charset) throws Exception {
        File f = folder.newFile(name);
        StringBuilder sb = new StringBuilder();
        // The passage is repeated twenty times, so the detector sees many multibyte sequences
        // rather than two short lines.
        for (int i = 0; i < 20; i++) sb.append(text);
        Files.write(f.toPath(), sb.toString().getBytes(charset));
        return f;
    }

    @Test
    public void localBookInUtf8ReadsBackWithTheDetectedCharset() throws Exception {
        File f = write("utf8.txt", TEXT, "UTF-8");
        String charset = new CharsetDetector().detectCharset(f);
        assertEquals("UTF-8", charset);
        // Decoding with the returned name shows that Charset.forName accepts it and that it gives
        // back the written text; startsWith allows for the nineteen further copies.
        assertTrue(new String(Files.readAllBytes(f.toPath()), Charset.forName(charset)).startsWith(TEXT));
    }

    @Test
    public void localBookInGbkIsDetectedAsAChineseCharset() throws Exception {
        File f = write("gbk.txt", TEXT, "GBK");
        String charset = new CharsetDetector().detectCharset(f.getPath());
        // Only the GB prefix is required, so GBK, GB2312 or GB18030 all pass; the name goes into
        // the failure message.
        assertTrue(charset, charset.startsWith("GB"));
        assertTrue(new String(Files.readAllBytes(f.toPath()), Charset.forName(charset)).startsWith(TEXT));
    }

    @Test
    public void plainAsciiFileIsReportedAsAscii() throws Exception {
        File f = write("ascii.txt", "Chapter 1\nThe road goes on.\n", "US-ASCII");
        // Pure 7-bit bytes must be reported under the name ASCII, not the US-ASCII used to write
        // them.
        assertEquals("ASCII", new CharsetDetector().detectCharset(f));
    }
}
