/*
 * Adapts an InputStream to a Reader. Each read call takes a single byte from the stream and stores
 * it as one char. Close releases the decoder and the stream while holding the reader's lock.
 */
package com.nornenex.bookshelf.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * 字节流读取类，InputStream 的字节流转换成 Reader 的字符
 */
public class ByteStreamReader extends Reader {
	private InputStream stream;
	private CharsetDecoder decoder;

	/**
	 * 构造器
	 * 
	 * @param in
	 *            输入流
	 */
	public ByteStreamReader(InputStream in) {
		this(in, Charset.defaultCharset());
	}

	/**
	 * 构造器
	 * 
	 * @param in
	 *            输入流
	 * @param cs
	 *            解码字符集
	 */
	public ByteStreamReader(InputStream in, Charset cs) {
		// Passing the stream to super makes it the lock object that close synchronizes on.
		super(in);
		this.stream = in;
		this.decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE) // 编码错误替换
				.onUnmappableCharacter(CodingErrorAction.REPLACE); // 无法映射替换
	}

	@Override
	public void close() throws IOException {
		// Both fields are nulled, so a second close finds nothing left to release and does
		// nothing.
		synchronized (lock) {
			if (decoder != null) {
				decoder.reset();
				decoder = null;
			}
			if (stream != null) {
				stream.close();
				stream = null;
			}
		}
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		// Only one byte is consumed per call, whatever length asks for. Its value 0–255 becomes
		// the char, so byte 0x41 gives 'A'.
		int b = stream.read();
		if (b == -1) {
			return -1;
		}
		buffer[offset] = (char) b;
		return 1;
	}
}
