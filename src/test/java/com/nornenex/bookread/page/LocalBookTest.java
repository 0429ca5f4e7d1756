/*
 * Opens books in three formats from files built in a temporary folder and checks that the reader
 * names their chapters, decodes their text and pages across chapter boundaries. The TXT book is
 * GBK with CRLF line ends. The EPUB is a zip with an NCX table of contents and two XHTML chapters.
 * The UMD is assembled byte by byte, with its text split across two zlib blocks. One more case
 * hands over a file with a .umd name but no UMD content and expects no reader in front and a
 * failure toast.
 */
package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornenex.app.NewProcessApplication;
import com.nornenex.start.ServerRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Books in files another app hands over (a VIEW intent): TXT, EPUB and UMD open and page. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class LocalBookTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void gbkTextFileOpensSplitIntoItsChaptersAndPages() throws IOException {
        StringBuilder text = new StringBuilder();
        String[] titles = {"第一章 山雨", "第二章 远行", "第三章 归来"};
        for (String title : titles) {
            text.append(title).append("\r\n");
            for (int i = 0; i < 6; i++) {
                // substring(4) drops 第一章 and the space, so each paragraph starts with the
                // chapter's subject, e.g. 山雨这一章的第0段, which the assertions below look for.
                text.append("　　").append(title.substring(4)).append("这一章的第").append(i)
                        .append("段，少年走过了很多地方，见过了很多人。\r\n");
            }
        }
        // Written as GBK, so text that reads correctly on the page shows the charset was found,
        // not assumed to be UTF-8.
        File book = write("少年行.txt", text.toString().getBytes(Charset.forName("GBK")));

        steps.openFile(book);
        assertEquals("第一章 山雨", steps.chapterName());
        // the charset was found: the text reads as written
        assertTrue(steps.pageText(), steps.pageText().contains("山雨这一章的第0段，少年走过了很多地方"));
        assertEquals("第三章 归来", steps.model().getChapterAt(2).getName());
        assertTrue(steps.chapterName(), steps.nextUntil("第二章 远行"));
        assertTrue(steps.pageText(), steps.pageText().contains("远行这一章的第0段"));
        // back from the chapter's first page: the last page of the chapter before
        steps.tapPrev();
        assertEquals("第一章 山雨", steps.chapterName());
        // The chapter's last page must not show its first paragraph, and it must end with the
        // chapter's final sentence.
        assertFalse(steps.pageText(), steps.pageText().contains("第0段"));
        assertTrue(steps.pageText(), steps.pageText().endsWith("见过了很多人。"));
    }

    @Test
    public void epubOpensByItsContentsAndUmdByItsCatalogue() throws IOException {
        steps.openFile(epub());
        assertEquals("第一章 启航", steps.chapterName());
        assertEquals("第二章 风暴", steps.model().getChapterAt(1).getName());
        assertTrue(steps.pageText(), steps.pageText().contains("船在清晨离开港口"));
        assertTrue(steps.chapterName(), steps.nextUntil("第二章 风暴"));
        assertTrue(steps.pageText(), steps.pageText().contains("夜里起了风暴"));

        steps.openFile(umd());
        assertEquals("第一章 林中", steps.chapterName());
        assertTrue(steps.pageText(), steps.pageText().contains("林中有一条小路"));
        // the text is in two blocks: the paragraph across their boundary reads whole, no NUL in it
        String page = steps.pageText();
        // Deleting each whole copy of the paragraph must leave only the title, so no paragraph on
        // the first page may be split, garbled or hold extra characters from the block boundary.
        assertEquals(page, "第一章 林中", page.replace("林中有一条小路。", ""));
        assertTrue(steps.chapterName(), steps.nextUntil("第二章 河边"));
        assertTrue(steps.pageText(), steps.pageText().contains("河边有一只白鹭"));
    }

    @Test
    public void aFileThatIsNoUmdBookIsRefused() throws IOException {
        File broken = write("坏书.umd", "这不是UMD文件".getBytes(StandardCharsets.UTF_8));
        Activity front = steps.openFile(broken);
        assertFalse(String.valueOf(front), front instanceof ReadActivity);
        // The toast text is the reader's open-failure message, matched in full.
        assertTrue(steps.host.toasts().toString(), steps.host.toasts().contains("书籍打开失败！"));
    }

    private File write(String name, byte[] bytes) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** An EPUB zip: its .ncx table of contents and one XHTML page per chapter. */
    private File epub() throws IOException {
        File file = new File(folder.getRoot(), "海上.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry comes first, as the EPUB container format expects.
            put(zip, "mimetype", "application/epub+zip");
            // The navMap lists the two chapters in playOrder. Their labels are the names the test
            // expects the reader to show, and each src names a page stored beside toc.ncx in
            // OEBPS.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                    + "<docTitle><text>海上</text></docTitle><navMap>\n"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>第一章 启航</text></navLabel><content src=\"ch1.html\"/></navPoint>\n"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>第二章 风暴</text></navLabel><content src=\"ch2.html\"/></navPoint>\n"
                    + "</navMap></ncx>");
            put(zip, "OEBPS/ch1.html", page("船在清晨离开港口，海鸥跟在后面。"));
            put(zip, "OEBPS/ch2.html", page("夜里起了风暴，水手们抓紧了缆绳。"));
        }
        return file;
    }

    private static String page(String paragraph) {
        StringBuilder html = new StringBuilder("<html><head><title>t</title></head><body>\n");
        // Twelve numbered paragraphs per chapter, so a chapter spans more than one line and each
        // paragraph differs.
        for (int i = 0; i < 12; i++) {
            html.append("<p>").append(paragraph).append("第").append(i).append("段。</p>\n");
        }
        return html.append("</body></html>").toString();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * A UMD book as UmdBookParser reads it: the magic, eight property strings (UTF-16LE), the
     * text length, the chapter offsets and names, the text with U+2029 between paragraphs in two
     * zlib blocks (the first ends inside the third paragraph), and the end mark.
     */
    private File umd() throws IOException {
        String[][] chapters = {{"第一章 林中", "林中有一条小路。"}, {"第二章 河边", "河边有一只白鹭。"}};
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int[] offsets = new int[chapters.length];
        for (int c = 0; c < chapters.length; c++) {
            // Offsets are byte positions in the UTF-16LE text. Each paragraph is 11 characters
            // (two spaces, eight text, U+2029), or 22 bytes, and 24 of them make 528 bytes, so the
            // offsets are 0 and 528.
            offsets[c] = content.size();
            for (int i = 0; i < 24; i++) {
                content.write(utf16("　　" + chapters[c][1] + "\u2029"));
            }
        }
        ByteArrayOutputStream umd = new ByteArrayOutputStream();
        // The four magic bytes, then twelve zero bytes of header.
        umd.write(new byte[]{(byte) 0x89, (byte) 0x9b, (byte) 0x9a, (byte) 0xde});
        umd.write(new byte[12]);
        String[] properties = {"山行", "作者甲", "2024", "5", "1", "小说", "出版社", "商家"};
        for (int i = 0; i < properties.length; i++) {
            byte[] value = utf16(properties[i]);
            // Each property is one length byte (its UTF-16 byte count plus 5), the value, and four
            // zero bytes, or five after the last. For example, 山行 is 4 bytes, so its length byte
            // is 9.
            umd.write(value.length + 5);
            umd.write(value);
            umd.write(new byte[i < properties.length - 1 ? 4 : 5]);
        }
        // Total text length in bytes, little-endian: 1056 for the two chapters.
        umd.write(int32(content.size()));
        umd.write(new byte[14]);
        // Length field of the offset record: four bytes per offset plus 9, here 17.
        umd.write(int32(offsets.length * 4 + 9));
        for (int offset : offsets) {
            umd.write(int32(offset));
        }
        umd.write(new byte[18]);
        for (String[] chapter : chapters) {
            byte[] name = utf16(chapter[0]);
            // Each name is preceded by its byte length in one byte, e.g. 12 for 第一章 林中 (six UTF-16
            // characters).
            umd.write(name.length);
            umd.write(name);
        }
        byte[] text = content.toByteArray();
        // The split at byte 52 is character 26. Paragraphs span characters 0–10, 11–21 and 22–32,
        // so the first block ends inside the third paragraph.
        for (int[] block : new int[][]{{0, 52}, {52, text.length}}) {
            Deflater deflater = new Deflater();
            deflater.setInput(text, block[0], block[1] - block[0]);
            deflater.finish();
            // The buffer has room for the whole text plus 64 bytes, so the single deflate call
            // after finish() has space for the complete zlib stream of a block.
            byte[] buffer = new byte[text.length + 64];
            int packed = deflater.deflate(buffer);
            // Each block record is a '$' mark, four zero bytes, the record length (packed size
            // plus 9) and then the zlib data.
            umd.write('$');
            umd.write(new byte[4]);
            umd.write(int32(packed + 9));
            umd.write(buffer, 0, packed);
        }
        // The end mark: '#', a 0x82 byte and seven zero bytes.
        umd.write(new byte[]{'#', (byte) 0x82, 0, 0, 0, 0, 0, 0, 0});
        return write("山行.umd", umd.toByteArray());
    }

    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] int32(int value) {
        // Little-endian, lowest byte first: 1056 (0x420) becomes 0x20, 0x04, 0, 0.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
