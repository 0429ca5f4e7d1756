/*
 * Reads an EPUB zip archive as a book. The catalogue comes from the first entry whose name ends in
 * .ncx, which NcxParser turns into the title, author and chapter list. Chapter text is read from
 * the entry named by the chapter's href and stripped down from HTML to plain text. load fills
 * bookMeta and the chapter list, and getChapters parses the catalogue again whenever the list is
 * null or empty, as it is after release; every read reopens the zip through openEntry.
 */
package com.nornenex.bookread.loader;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.account.Logger;
import com.nornenex.account.XmlParser;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubBookLoader implements BookLoader {

	private static final Logger.LogConfig logger = new Logger.LogConfig() {

		@Override
		public String tag() {
			return EpubBookLoader.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	private String epubPath;
	private BookMeta bookMeta;
	private List<ReadParams> chapters;

	/**
	 * The charset argument is not stored; readHtmlText decodes entries as UTF-8.
	 */
	public EpubBookLoader(String bookPath, String charset) {
		epubPath = bookPath;
	}

	@Override
	public boolean load() {
		return parseNcx();
	}

	private boolean parseNcx() {
		// A non-empty chapter list returns true at once, so the bookMeta from the earlier load is
		// kept.
		if (chapters != null && chapters.size() > 0)
			return true;
		try {
			bookMeta = new BookMeta();
			bookMeta.setPath(epubPath);
			bookMeta.setSize(new File(epubPath).length());
			NcxParser nc = new NcxParser();
			InputStream ncx = openEntry(epubPath, ".ncx");
			try {
				XmlParser.parse(nc, ncx);
			} finally {
				if (ncx != null)
					ncx.close();
			}
			bookMeta.setTitle(nc.getTitle());
			bookMeta.setAuthor(nc.getAuthor());
			chapters = nc.getChapters();
			return true;
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the first entry of the zip whose name ends with the given suffix.
	 * The zip file stays open while the returned stream is in use.
	 */
	public static InputStream openEntry(String zipPath, String entrySuffix) {
		InputStream is = null;
		ZipFile file = null;
		try {
			file = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> e = file.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				// Matching is by suffix, so an href such as text/ch1.html finds the entry
				// OEBPS/text/ch1.html.
				if (null != ze && ze.getName().endsWith(entrySuffix)) {
					final ZipFile zip = file;
					is = new FilterInputStream(file.getInputStream(ze)) {
						@Override
						public void close() throws IOException {
							try {
								super.close();
							} finally {
								zip.close();
							}
						}
					};
					break;
				}
			}
			// With no match the zip is closed here and null is returned; on a match the wrapper's
			// close shuts the zip, so callers must close the stream.
			if (is == null)
				file.close();
		} catch (Exception e) {
			if (null != file)
				try {
					file.close();
				} catch (IOException e2) {
				}
			e.printStackTrace();
		}
		return is;
	}

	@Override
	public String getChapterText(ChapterInfo chapter) {
		// The href is kept as chapterUrl. A chapter built without it is found by its index in the
		// catalogue, which is parsed again after release().
		String href = chapter.getChapterUrl();
		if (href == null && getChapters() != null && chapter.getChapterIndex() < chapters.size())
			href = chapters.get(chapter.getChapterIndex()).getChapterUrl();
		return readHtmlText(href);
	}

	@Override
	public List<ReadParams> getChapters() {
		if (chapters != null && chapters.size() > 0) {
			return chapters;
		} else {
			try {
				NcxParser np = new NcxParser();
				InputStream ncx = openEntry(epubPath, ".ncx");
				try {
					XmlParser.parse(np, ncx);
				} finally {
					if (ncx != null)
						ncx.close();
				}
				chapters = np.getChapters();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chapters;
		}
	}

	@Override
	public void release() {
		if (chapters != null) {
			chapters.clear();
		}
		chapters = null;
	}

	@Override
	public long getTotalNumber() {
		// The file size in bytes; 0 until load() has run.
		return bookMeta == null ? 0 : bookMeta.getSize();
	}

	public String readHtmlText(String href) {
		if (href == null || href.length() <= 0)
			return null;
		String html = null;
		InputStream is = null;
		try {
			is = openEntry(epubPath, href);
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			char[] buffer = new char[1024];
			StringBuffer sb = new StringBuffer();
			while (true) {
				int len = isr.read(buffer);
				if (len == -1) {
					break;
				} else if (len < 1024) {
					sb.append(new String(buffer).substring(0, len));
				} else {
					sb.append(new String(buffer));
				}
			}
			html = sb.toString();
			// count the images, each one gets a placeholder line
			int index = 0;
			int image_index;
			int image_num = 0;
			// Each "<img" is counted and the search resumes at the next "/>" after it; a page with
			// two self-closing images gets two placeholder lines before its body text.
			while ((image_index = html.indexOf("<img", index)) != -1) {
				index = html.indexOf("/>", image_index);
				image_num++;
				if (index == -1)
					break;
			}
			StringBuffer tt = new StringBuffer();
			for (int i = 0; i < image_num; i++)
				tt.append("《图》\n");
			// Only a bare "<body>" tag is found; the text becomes what lies between it and the
			// last "</body>", and without that closing tag substring throws and the method returns
			// null.
			if (html.indexOf("<body>") != -1) {
				html = html.substring(html.indexOf("<body>") + 6,
						html.lastIndexOf("</body>"));
			}
			if (tt.length() > 0) {
				html = tt.toString() + html;
			}
			try {
				// The first pattern deletes tags of at least two characters with at most one
				// attribute whose value has only letters, digits, dots and spaces, such as <p
				// class="a"> or <div>. The second turns the remaining attribute-free tags, such as
				// <p> and </p>, into two full-width spaces. Tags with other characters, such as
				// slashes in a src value, stay in the text.
				html = html.replaceAll(
						"<[/]?[A-Za-z0-9 ]+[=]?['\"]?[A-Za-z0-9. ]+['\"]?[/]?>",
						"");
				html = html.replaceAll("<[/]?[A-Za-z0-9 ]+[/]?>", "　　");
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return html;
	}
}
