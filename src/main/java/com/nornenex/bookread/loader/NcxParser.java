package com.nornenex.bookread.loader;

import com.nornenex.bookread.page.ReadParams;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for the table of contents (.ncx) of an EPUB, used with XmlParser.parse. Every
 * navPoint of the navMap, nested ones included, becomes one chapter in document order: its
 * navLabel text is the chapter name, its content src (without the "#fragment") is kept as
 * chapterUrl, and its position in the list is the chapter index. docTitle and docAuthor give the
 * book's title and author.
 */
public class NcxParser extends DefaultHandler {

	private List<ReadParams> chapters = new ArrayList<ReadParams>();
	private String title;
	private String author;

	/**
	 * The element whose text is being collected: "docTitle", "docAuthor" or "navLabel".
	 */
	private String textOwner;
	private StringBuilder text;
	/**
	 * navPoints opened and not yet closed; a navPoint's label and src are read before its children.
	 */
	private List<ReadParams> openPoints = new ArrayList<ReadParams>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = tagName(localName, qName);
		if ("navPoint".equals(name)) {
			ReadParams chapter = new ReadParams();
			chapter.setChapterIndex(chapters.size());
			chapters.add(chapter);
			openPoints.add(chapter);
		} else if ("docTitle".equals(name) || "docAuthor".equals(name) || "navLabel".equals(name)) {
			textOwner = name;
		} else if ("text".equals(name) && textOwner != null) {
			text = new StringBuilder();
		} else if ("content".equals(name) && !openPoints.isEmpty()) {
			String src = attributes.getValue("src");
			if (src != null && src.indexOf('#') >= 0)
				src = src.substring(0, src.indexOf('#'));
			openPoints.get(openPoints.size() - 1).setChapterUrl(src);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = tagName(localName, qName);
		if ("text".equals(name) && text != null) {
			String value = text.toString().trim();
			if ("docTitle".equals(textOwner)) {
				title = value;
			} else if ("docAuthor".equals(textOwner)) {
				author = value;
			} else if ("navLabel".equals(textOwner) && !openPoints.isEmpty()) {
				openPoints.get(openPoints.size() - 1).setChapterName(value);
			}
			text = null;
		} else if (name.equals(textOwner)) {
			textOwner = null;
		} else if ("navPoint".equals(name) && !openPoints.isEmpty()) {
			openPoints.remove(openPoints.size() - 1);
		}
	}

	/**
	 * The parser is not namespace aware, so the name may come only as qName, possibly prefixed.
	 */
	private static String tagName(String localName, String qName) {
		String name = (localName != null && localName.length() > 0) ? localName : qName;
		return name.substring(name.indexOf(':') + 1);
	}

	public List<ReadParams> getChapters() {
		return chapters;
	}

	/**
	 * The book title, from docTitle.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The book author, from docAuthor.
	 */
	public String getAuthor() {
		return author;
	}
}
