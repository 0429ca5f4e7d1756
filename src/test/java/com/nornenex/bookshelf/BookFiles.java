/*
 * Writes small book files in text, EPUB and UMD form for tests to import. Each method takes
 * chapter titles and texts in alternating order and ignores a trailing unpaired value. txt and umd
 * build all the bytes in memory and pass them to write, which creates missing parent directories.
 * epub creates the directories itself and streams its zip entries through put. UMD output is a run
 * of '#' records and '$' data blocks, with integers written little-endian by writeInt.
 */
package com.nornenex.bookshelf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small book files of the three formats the app reads, made the way their writers make them. */
final class BookFiles {

    /** A UTF-8 text book: each chapter is its title line and its text. */
    static File txt(File file, String... titlesAndTexts) throws IOException {
        StringBuilder text = new StringBuilder();
        // Titles sit at even indexes and texts at the following odd ones; for example
        // ("A","x","B") writes only "A\nx\n".
        for (int i = 0; i + 1 < titlesAndTexts.length; i += 2) {
            text.append(titlesAndTexts[i]).append('\n').append(titlesAndTexts[i + 1]).append('\n');
        }
        return write(file, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An EPUB: a zip with the container, the package, the NCX table of contents and a page per chapter. */
    static File epub(File file, String title, String... titlesAndTexts) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, where EPUB readers look for it.
            put(zip, "mimetype", "application/epub+zip");
            // The container names OEBPS/content.opf as the package, which is written only after
            // the loop because its manifest is built there.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            StringBuilder manifest = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            // n numbers the chapters from 1 and is shared by the manifest id, the file name and
            // the playOrder, so c2.xhtml is the second navPoint.
            for (int i = 0, n = 1; i + 1 < titlesAndTexts.length; i += 2, n++) {
                manifest.append("<item id=\"c").append(n).append("\" href=\"c").append(n)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                nav.append("<navPoint id=\"p").append(n).append("\" playOrder=\"").append(n).append("\"><navLabel><text>")
                        .append(titlesAndTexts[i]).append("</text></navLabel><content src=\"c").append(n)
                        .append(".xhtml\"/></navPoint>");
                // Each chapter page carries its title in both the head and an h1, followed by its
                // text in one paragraph.
                put(zip, "OEBPS/c" + n + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + titlesAndTexts[i]
                        + "</title></head><body><h1>" + titlesAndTexts[i] + "</h1><p>" + titlesAndTexts[i + 1]
                        + "</p></body></html>");
            }
            // The manifest lists every chapter page plus the NCX under the id ncx.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package version=\"2.0\""
                    + " xmlns=\"http://www.idpf.org/2007/opf\"><metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + title + "</dc:title></metadata><manifest>" + manifest
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\""
                    + " version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><docAuthor><text>佚名</text></docAuthor>"
                    + "<navMap>" + nav + "</navMap></ncx>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * A UMD text book: the header and property records, the chapter offsets and titles, then the
     * text (UTF-16LE) in one zlib block, and the end record.
     */
    static File umd(File file, String title, String author, String... titlesAndTexts) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // offsets holds the byte position in the UTF-16LE text where each chapter's title line
        // starts.
        int[] offsets = new int[titlesAndTexts.length / 2];
        for (int i = 0; i + 1 < titlesAndTexts.length; i += 2) {
            // The offset is read before the chapter is written; with chapters ("T","x") first, the
            // second chapter starts at 8, since "T\nx\n" is four chars of two bytes each.
            offsets[i / 2] = text.size();
            text.write((titlesAndTexts[i] + "\n" + titlesAndTexts[i + 1] + "\n").getBytes(StandardCharsets.UTF_16LE));
        }
        byte[] content = text.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, (byte) 0x9B, (byte) 0x9A, (byte) 0xDE});
        out.write(new byte[]{'#', 1, 0, 0, 8, 1, 0x10, 0x20});
        String[] properties = {title, author, "2024", "05", "01", "", "", ""};
        for (int i = 0; i < properties.length; i++) {
            byte[] value = properties[i].getBytes(StandardCharsets.UTF_16LE);
            // Each property record is '#', a type counting up from 2, two zero bytes and a length
            // that includes these five header bytes; a two-char title gives 4 + 5 = 9.
            out.write(new byte[]{'#', (byte) (2 + i), 0, 0, (byte) (value.length + 5)});
            out.write(value);
        }
        out.write(new byte[]{'#', 0x0B, 0, 0, 9});
        writeInt(out, content.length);
        // The four bytes after this record's header match the id of the '$' block that follows,
        // which holds the chapter offsets.
        out.write(new byte[]{'#', (byte) 0x83, 0, 1, 9, 1, 2, 3, 4});
        out.write(new byte[]{'$', 1, 2, 3, 4});
        // A '$' block length counts its 9 header bytes (the '$', the four-byte id and the
        // four-byte length) plus the payload; two chapters give 9 + 8 = 17.
        writeInt(out, 9 + 4 * offsets.length);
        for (int offset : offsets) {
            writeInt(out, offset);
        }
        out.write(new byte[]{'#', (byte) 0x84, 0, 1, 9, 5, 6, 7, 8});
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < titlesAndTexts.length; i += 2) {
            byte[] name = titlesAndTexts[i].getBytes(StandardCharsets.UTF_16LE);
            // Each title is prefixed by one byte holding its encoded length, so a title must
            // encode to fewer than 256 bytes.
            names.write(name.length);
            names.write(name);
        }
        out.write(new byte[]{'$', 5, 6, 7, 8});
        writeInt(out, 9 + names.size());
        names.writeTo(out);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the zlib stream finishes the compressed data before packed.size() is read below.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(packed, new Deflater())) {
            zlib.write(content);
        }
        out.write(new byte[]{'$', 9, 9, 9, 9});
        writeInt(out, 9 + packed.size());
        packed.writeTo(out);
        // The end record closes the file after the compressed text block.
        out.write(new byte[]{'#', (byte) 0x82, 0, 1, 9, 0, 0, 0, 0});
        return write(file, out.toByteArray());
    }

    /**
     * Least significant byte first; for example, 300 is written as 2C 01 00 00.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * Any existing file at this path is overwritten.
     */
    private static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
