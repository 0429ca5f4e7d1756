/*
 * Writes book files into the Download directory of external storage for the local-book tests: a
 * plain text file in a chosen charset, a UMD file assembled byte by byte, and an EPUB zip. Each
 * builder returns the file it wrote, so a test can hand it straight to the reader. The UMD builder
 * stores its text in UTF-16LE and records each chapter's start as a byte offset into that text.
 * Its numbers are written by writeInt, four bytes with the lowest byte first.
 */
package com.nornenex.bookdir;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Book files a user has on the phone: a TXT, a UMD and an EPUB, each with its chapters. */
final class LocalBooks {

    /**
     * Only static builders; never instantiated.
     */
    private LocalBooks() {
    }

    /**
     * Makes the Download directory when it is missing; the same name twice gives the same file,
     * which FileOutputStream then overwrites.
     */
    static File file(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Each chapter: a heading line, then paragraphs; a few words come before the first heading. */
    static File txt(String name, String intro, String[] chapters, Charset charset) throws IOException {
        // The intro is the first line, so the text has words before any heading.
        StringBuilder text = new StringBuilder(intro).append("\n");
        for (String chapter : chapters) {
            text.append(chapter).append("\n");
            for (int i = 0; i < 12; i++) {
                // Each paragraph begins with two ideographic spaces and names its chapter and
                // number, for example "第一章 撑伞的第1段", so every paragraph is distinct.
                text.append("　　").append(chapter).append("的第").append(i + 1)
                        .append("段，雨还在下，巷子又长又窄，她撑着油纸伞慢慢地走过。\n");
            }
        }
        File file = file(name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole text is encoded at once in the given charset; the test passes GBK.
            out.write(text.toString().getBytes(charset));
        }
        return file;
    }

    /**
     * A UMD file: its blocks ('#', type, flag, length) for the properties, the chapter offsets
     * (0x83) and titles (0x84), then the text in zlib blocks ('$', id, length), UTF-16LE.
     */
    static File umd(String name, String title, String[] chapters, String[] texts) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The offsets are byte positions in the joined UTF-16LE text: for a first chapter of 11
        // characters the second chapter starts at offset 22.
        int[] offsets = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            offsets[i] = content.size();
            content.write(texts[i].getBytes("UTF-16LE"));
        }
        byte[] text = content.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four fixed leading bytes, then a first block of fixed bytes, are written before the
        // properties.
        out.write(new byte[]{(byte) 0x89, (byte) 0x9b, (byte) 0x9a, (byte) 0xde});
        out.write(new byte[]{'#', 0x01, 0x00, 0x00, 0x08, 0x01, 0x11, 0x11});
        String[] properties = {title, "佚名", "2024", "5", "1", "1", "出版社", "书商"};
        for (int i = 0; i < properties.length; i++) {
            byte[] value = properties[i].getBytes("UTF-16LE");
            // Property types run from 0x02 to 0x09 in the array's order; the length byte counts
            // the 5-byte header plus the value, so a 2-character title of 4 bytes gives 9. The
            // length is a single byte, so each value must stay under 251 bytes.
            out.write(new byte[]{'#', (byte) (0x02 + i), 0x00, 0x00, (byte) (5 + value.length)});
            out.write(value);
        }
        // A block of type 0x0b carries the byte length of the whole text as four bytes.
        out.write(new byte[]{'#', 0x0b, 0x00, 0x00, 0x09});
        writeInt(out, text.length);

        // The '#' header's length 9 counts its 5 bytes plus the 4-byte id that follows; the '$'
        // block after it repeats the same id.
        out.write(new byte[]{'#', (byte) 0x83, 0x00, 0x01, 0x09});
        writeInt(out, 0x01010101);
        out.write('$');
        writeInt(out, 0x01010101);
        // A '$' block's length counts its 9 header bytes ('$', id, length) plus the payload: 4
        // bytes for each chapter offset.
        writeInt(out, 9 + 4 * offsets.length);
        for (int offset : offsets) {
            writeInt(out, offset);
        }

        ByteArrayOutputStream titles = new ByteArrayOutputStream();
        for (String chapter : chapters) {
            byte[] value = chapter.getBytes("UTF-16LE");
            // Each title is its byte length as one byte, then its UTF-16LE bytes; a 5-character
            // title gives 10 then 10 bytes.
            titles.write(value.length);
            titles.write(value);
        }
        out.write(new byte[]{'#', (byte) 0x84, 0x00, 0x01, 0x09});
        writeInt(out, 0x01010101);
        out.write('$');
        writeInt(out, 0x01010101);
        writeInt(out, 9 + titles.size());
        out.write(titles.toByteArray());

        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        // One deflate call fills a buffer 64 bytes larger than the text, room enough for these
        // short texts.
        byte[] buffer = new byte[text.length + 64];
        int size = deflater.deflate(buffer);
        out.write('$');
        writeInt(out, 0x01010101);
        // The compressed text goes into one '$' block whose length again counts the 9 header
        // bytes.
        writeInt(out, 9 + size);
        out.write(buffer, 0, size);

        // A last '#' block, typed 0x82 with the same id, follows the text.
        out.write(new byte[]{'#', (byte) 0x82, 0x00, 0x01, 0x09});
        writeInt(out, 0x01010101);

        File file = file(name);
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toByteArray());
        }
        return file;
    }

    /**
     * Writes the int's four bytes lowest first: 0x12345678 gives 78 56 34 12.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
        out.write(value >> 16 & 0xff);
        out.write(value >> 24 & 0xff);
    }

    /** An EPUB: its container, package and table of contents (toc.ncx), one page a chapter. */
    static File epub(String name, String title, String[] chapters) throws IOException {
        // The zip is written in this order: mimetype, container, one page per chapter, package,
        // then table of contents.
        File file = file(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, before any other entry.
            entry(zip, "mimetype", "application/epub+zip");
            // The container points at OEBPS/content.opf, where the package is written below.
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            for (int i = 0; i < chapters.length; i++) {
                // Chapter i gets page chapter(i+1).html, manifest id c(i+1), and nav point n(i+1)
                // with play order i+1, so the table of contents lists the chapters in array order.
                String href = "chapter" + (i + 1) + ".html";
                manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(href)
                        .append("\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
                nav.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1)
                        .append("\"><navLabel><text>").append(chapters[i]).append("</text></navLabel>")
                        .append("<content src=\"").append(href).append("\"/></navPoint>");
                // Each page has the chapter name as its title and heading, then two short
                // paragraphs.
                entry(zip, "OEBPS/" + href, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapters[i]
                        + "</title></head><body><h1>" + chapters[i] + "</h1><p>" + chapters[i]
                        + "的正文，月光落在窗台上。</p><p>第二段，风从河上吹来。</p></body></html>");
            }
            // The manifest lists toc.ncx under id ncx, and the spine's toc attribute names that
            // id.
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title
                    + "</dc:title><dc:identifier id=\"id\">local-1</dc:identifier></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        }
        return file;
    }

    /**
     * Each entry is UTF-8 text, closed before the next entry begins.
     */
    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }
}
