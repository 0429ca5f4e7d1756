/*
 * Mutable holder for one book's file facts and catalogue metadata, filled in field by field
 * through setters; EpubBookLoader sets the path, the byte size from File.length, and the title and
 * author from the NCX catalogue.
 */
package com.nornenex.bookread.loader;

public class BookMeta {
	/**
	 * file path
	 */
	private String path;
	/**
	 * file size
	 */
	private long size;
	/*
	 * book title
	 */
	private String title;
	/**
	 * author
	 */
	private String author;

	/**
	 * file modified date
	 */
	private long modified;
	/**
	 * publisher's name
	 */
	private String publisher;
	/**
	 * language code
	 */
	private String language;
	/**
	 * ISBN
	 */
	private String isbn;
	/**
	 * simplified description
	 */
	private String description;

	/**
	 * the page count of the book
	 */
	private int pageCount;
	/**
	 * the max depth of the book mark tree
	 */
	private int maxDepth;
	/**
	 * A free-form date text kept apart from the numeric modified time; nothing here converts
	 * between the two.
	 */
	private String date;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * coverPath is declared at the end of the class and, like the other reference fields, stays
	 * null until set.
	 */
	public String getCoverPath ( ) {
		return coverPath;
	}

	public void setCoverPath (String path) {
		coverPath = path;
	}

	/**
	 * The accessor names differ from the field: getModifiedDate and setModifiedDate read and write
	 * modified, in whatever unit the caller stores.
	 */
	public long getModifiedDate() {
		return modified;
	}

	public void setModifiedDate(long mtime) {
		this.modified = mtime;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * the max depth of the book mark tree
	 */
	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * getPublisherName pairs with setPublisher; both use the publisher field.
	 */
	public String getPublisherName() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDateString() {
		return date;
	}

	public void setDateString(String date) {
		this.date = date;
	}
	private String coverPath;
}
