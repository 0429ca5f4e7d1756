package com.nornenex.bookread.loader;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line and counts the characters consumed, so a line can be located in the
 * decoded text. A line ends at "\n", "\r" or "\r\n"; the terminator is not returned but is counted.
 */
public class LineCountingReader {

	private Reader in;
	private char[] buffer;
	private int pos;
	private int limit;

	/**
	 * Characters consumed so far, terminators included.
	 */
	private long offset;
	/**
	 * Characters consumed by the last readLine, terminator included.
	 */
	private int lineLength;

	public LineCountingReader(Reader in, int bufSize) {
		this.in = in;
		this.buffer = new char[bufSize > 0 ? bufSize : 1024];
	}

	/**
	 * Returns the next line without its terminator, or null at the end of the text.
	 */
	public String readLine() throws IOException {
		StringBuilder line = null;
		lineLength = 0;
		while (true) {
			if (pos >= limit && !fill()) {
				// End of text: the last line may have no terminator.
				return line == null ? null : line.toString();
			}
			if (line == null)
				line = new StringBuilder();
			char c = buffer[pos++];
			offset++;
			lineLength++;
			if (c == '\n')
				return line.toString();
			if (c == '\r') {
				if ((pos < limit || fill()) && buffer[pos] == '\n') {
					pos++;
					offset++;
					lineLength++;
				}
				return line.toString();
			}
			line.append(c);
		}
	}

	private boolean fill() throws IOException {
		int n;
		do {
			n = in.read(buffer, 0, buffer.length);
		} while (n == 0);
		if (n < 0)
			return false;
		pos = 0;
		limit = n;
		return true;
	}

	/**
	 * The length of the last line read, terminator included.
	 */
	public int getLineLength() {
		return lineLength;
	}

	/**
	 * The number of characters read so far, that is the offset where the next line starts.
	 */
	public long getOffset() {
		return offset;
	}

	public void close() throws IOException {
		in.close();
	}
}
