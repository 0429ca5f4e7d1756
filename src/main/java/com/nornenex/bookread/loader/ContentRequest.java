package com.nornenex.bookread.loader;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.account.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The BookLoader of a txt file. Offsets are character positions in the text decoded with the
 * detected charset. The chapter catalogue comes from the saved txt catalogue (ChapterFileLoader);
 * when none is saved, the file is scanned for chapter headings with the rules of the local
 * catalogue screen (LocalBookDirView.scanTextChapters) and the result is saved.
 */
public class ContentRequest implements BookLoader {

	private static final Pattern CHAPTER_TITLE = Pattern
			.compile("第\\s*[0-9零一二三四五六七八九十百千万]+\\s*[篇书首集卷回章节部]+|正文\\s*[0-9零一二三四五六七八九十百千万]+");

	private String filePath;
	private String charset;
	private List<ReadParams> chapters;
	/**
	 * The number of characters of the text; -1 until counted.
	 */
	private long totalNumber = -1;

	public ContentRequest(String filePath, String chapterSource) {
		this.filePath = filePath;
	}

	@Override
	public boolean load() {
		File file = new File(filePath);
		if (!file.exists())
			return false;
		charset = detectCharset(file);
		chapters = ChapterFileLoader.loadChapters(filePath);
		if (chapters == null || chapters.size() == 0) {
			try {
				chapters = scanChapters();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (chapters.size() > 0)
				ChapterFileLoader.saveChapters(chapters, filePath);
		}
		return true;
	}

	/**
	 * Reads the characters from the chapter's start offset up to its end offset. An end offset at
	 * the last character (the whole file taken as one chapter) reads to the end of the text.
	 */
	@Override
	public String getChapterText(ChapterInfo chapter) {
		long start = chapter.getStartOffset();
		long end = chapter.getEndOffset();
		if (totalNumber >= 0 && end >= totalNumber - 1)
			end = totalNumber;
		char[] text = new char[(int) Math.max(0, end - start)];
		Reader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(filePath), charset);
			while (start > 0) {
				long skipped = in.skip(start);
				if (skipped <= 0)
					return "";
				start -= skipped;
			}
			int len = 0;
			int n;
			while (len < text.length && (n = in.read(text, len, text.length - len)) > 0)
				len += n;
			return new String(text, 0, len);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

	@Override
	public List<ReadParams> getChapters() {
		return chapters;
	}

	@Override
	public void release() {
		if (chapters != null)
			chapters.clear();
		chapters = null;
	}

	@Override
	public long getTotalNumber() {
		if (totalNumber < 0 && charset != null) {
			Reader in = null;
			try {
				in = new InputStreamReader(new FileInputStream(filePath), charset);
				char[] buf = new char[8192];
				long count = 0;
				int n;
				while ((n = in.read(buf)) != -1)
					count += n;
				totalNumber = count;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
			}
		}
		return Math.max(totalNumber, 0);
	}

	/**
	 * The charset the catalogue screen decodes with: windows-1252 is read as "Unicode", the CJK
	 * multi-byte detections as GBK, and any failure falls back to GBK.
	 */
	private static String detectCharset(File file) {
		try {
			String encoding = new CharsetDetector().detectCharset(file);
			if (encoding.equals("windows-1252"))
				encoding = "Unicode";
			else if (encoding.equals("EUC-KR") || encoding.equals("EUC-JP")
					|| encoding.equals("Shift_JIS")
					|| encoding.equals("BIG5-HKSCS")
					|| encoding.equals("BIG5") || encoding.equals("GBK")
					|| encoding.equals("GB18030"))
				encoding = "GBK";
			return Charset.isSupported(encoding) ? encoding : "GBK";
		} catch (Throwable e) {
			e.printStackTrace();
			return "GBK";
		}
	}

	/**
	 * Splits the text into chapters as LocalBookDirView.scanTextChapters does: a heading line of
	 * at most 30 characters starts a chapter just after itself (a repeated heading is skipped, and
	 * a previous chapter shorter than 6 characters is dropped unless it is a 卷 or 篇); more than
	 * 12000 characters without a heading cut a numbered chapter; text longer than 40 before the
	 * first chapter becomes "开始". Chapter indexes follow the list order.
	 */
	private List<ReadParams> scanChapters() throws IOException {
		List<ReadParams> chaps = new ArrayList<ReadParams>();
		LineCountingReader reader = new LineCountingReader(
				new InputStreamReader(new FileInputStream(filePath), charset), 2048);
		try {
			String line;
			int readLength = 0;
			int chapterCount = 1;
			boolean isFirst = true;
			String name = null;
			long firstTime = 0;
			while ((line = reader.readLine()) != null) {
				readLength += reader.getLineLength();
				if (CHAPTER_TITLE.matcher(line).find()) {
					while (line.startsWith(" ") || line.startsWith("　"))
						line = line.substring(1);
					line = line.replaceAll("</br>", "");
					if (line.length() > 30)
						continue;
					if (chaps.size() > 0 && withoutSpaces(line).equals(
							withoutSpaces(chaps.get(chaps.size() - 1).getChapterName())))
						continue;
					if (isFirst) {
						isFirst = false;
						firstTime = reader.getLineLength();
					}
					ReadParams param = new ReadParams();
					param.setChapterName(line);
					param.setBeginIndex(reader.getOffset());
					chapterCount = 1;
					name = null;
					if (chaps.size() > 0) {
						ReadParams last = chaps.get(chaps.size() - 1);
						long now = reader.getOffset() - reader.getLineLength();
						if (now - last.getBeginIndex() < 6 && !last.getChapterName().contains("卷")
								&& !last.getChapterName().contains("篇"))
							chaps.remove(chaps.size() - 1);
						else
							last.setEndIndex(now);
					}
					chaps.add(param);
					readLength = 0;
				} else if (readLength > 12000) {
					if (isFirst) {
						isFirst = false;
						firstTime = 0;
					}
					if (name == null) {
						if (chaps.size() > 0)
							name = chaps.get(chaps.size() - 1).getChapterName();
						else
							name = FileUtils.getFileTitle(filePath);
						if (name == null)
							name = "开始";
					}
					ReadParams param = new ReadParams();
					param.setChapterName(name + "(" + chapterCount + ")");
					param.setBeginIndex(reader.getOffset());
					if (chaps.size() > 0)
						chaps.get(chaps.size() - 1).setEndIndex(reader.getOffset());
					chaps.add(param);
					chapterCount++;
					readLength = 0;
				}
			}
			totalNumber = reader.getOffset();
			if (chaps.size() > 0) {
				chaps.get(chaps.size() - 1).setEndIndex(reader.getOffset());
				if (chaps.get(0).getBeginIndex() > 40) {
					ReadParams intro = new ReadParams();
					intro.setChapterName("开始");
					intro.setBeginIndex(0);
					intro.setEndIndex(chaps.get(0).getBeginIndex() - firstTime);
					chaps.add(0, intro);
				}
			}
		} finally {
			reader.close();
		}
		for (int i = 0; i < chaps.size(); i++)
			chaps.get(i).setChapterIndex(i);
		return chaps;
	}

	private static String withoutSpaces(String s) {
		return s.replaceAll(" ", "").replaceAll("　", "");
	}
}
