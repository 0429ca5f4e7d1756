/*
 * Sends log messages to android.util.Log, filtered by two bitmasks: a global level and the mask
 * returned by each caller's LogConfig. The global level is cached in five public booleans, which
 * the static block and setLevel recompute. Each level method checks its boolean first, then the
 * config's bit, then hands the message to a LogWriter subclass. That subclass splits the message
 * into 1024-character chunks and writes each chunk at its own Log priority. loadLevelFromFile can
 * replace the level from a file on external storage; a flag file, deleted at class load, means
 * this happens at most once per load.
 */
package com.nornenex.account;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Class for logging
 */
public final class Logger {

	/**
	 * Read by loadLevelFromFile, which uses the first line starting with "loglevel=" (any case).
	 */
	private final static String LEVEL_FILE_PATH = "/mnt/sdcard/com.nornenex.log.level";
	/**
	 * Marks that the level file has been applied. The static block deletes it, and
	 * loadLevelFromFile creates it before calling setLevel, so later calls return early.
	 */
	private final static String FLAG_FILE_PATH = "/mnt/sdcard/com.nornenex.flag";

	/**
	 * Interface for log config
     */
	public static interface LogConfig {
		int logLevel();
		String tag();
	}

	/**
	 * Used when a caller passes a null config. Its mask is LEVEL_NONE, so the per-config bit test
	 * fails at every level and a null config writes nothing through the level methods.
	 */
	private static final LogConfig defaultConfig = new LogConfig() {
		@Override
		public int logLevel() {
			return LEVEL_NONE;
		}
		@Override
		public String tag() {
			return "NO_TAG_PRESENT";
		}
	};

	/**
	 * Each level is one bit, and levels combine with OR; for example LEVEL_INFO | LEVEL_ERROR is
	 * 0x14 and all five together are 0x1F.
	 */
	public static final int LEVEL_NONE 		= 0;
	public static final int LEVEL_DEBUG 	= 1<<0;
	public static final int LEVEL_VERBOSE 	= 1<<1;
	public static final int LEVEL_INFO 		= 1<<2;
	public static final int LEVEL_WARN 		= 1<<3;
	public static final int LEVEL_ERROR	 	= 1<<4;

	private static final String TAG = "MY_LOG";
	/**
	 * Maximum number of characters passed to one Log call; LogWriter splits longer messages.
	 */
	private static final int CHUNK_SIZE = 1024;
	/**
	 * Defaults to all five bits (0x1F), so every level passes the global gate until setLevel
	 * changes it.
	 */
	private static int level = LEVEL_DEBUG | LEVEL_VERBOSE | LEVEL_INFO | LEVEL_WARN | LEVEL_ERROR;

	/**
	 * Mirrors of the bits in level; the level methods test these, not level. They are public and
	 * non-final, so assigning them directly changes filtering without changing what getLevel
	 * returns.
	 */
	public static boolean debugEnabled;
	public static boolean verboseEnabled;
	public static boolean infoEnabled;
	public static boolean warnEnabled;
	public static boolean errorEnabled;

	private static final DebugWriter debugWriter;
	private static final InfoWriter infoWriter;
	private static final VerboseWriter verboseWriter;
	private static final WarnWriter warnWriter;
	private static final ErrorWriter errorWriter;

	static {
		// Clearing the flag at class load lets the next loadLevelFromFile call apply the level
		// file again.
		File f = new File(FLAG_FILE_PATH);
		if(f.exists()) {
			f.delete();
		}

		debugWriter		= new DebugWriter();
		infoWriter		= new InfoWriter();
		verboseWriter	= new VerboseWriter();
		warnWriter		= new WarnWriter();
		errorWriter		= new ErrorWriter();

		debugEnabled    = (level & LEVEL_DEBUG) == LEVEL_DEBUG;
		verboseEnabled  = (level & LEVEL_VERBOSE) == LEVEL_VERBOSE;
		infoEnabled     = (level & LEVEL_INFO) == LEVEL_INFO;
		warnEnabled     = (level & LEVEL_WARN) == LEVEL_WARN;
		errorEnabled    = (level & LEVEL_ERROR) == LEVEL_ERROR;
	}

	/**
	 * Set the log level
     */
	public static void setLevel(int level) {
		// Any int is accepted. Bits above LEVEL_ERROR are stored but no flag reads them; for
		// example setLevel(0x18) enables only warn and error.
		Logger.level = level;

		debugEnabled    = (level & LEVEL_DEBUG) == LEVEL_DEBUG;
		verboseEnabled  = (level & LEVEL_VERBOSE) == LEVEL_VERBOSE;
		infoEnabled     = (level & LEVEL_INFO) == LEVEL_INFO;
		warnEnabled     = (level & LEVEL_WARN) == LEVEL_WARN;
		errorEnabled    = (level & LEVEL_ERROR) == LEVEL_ERROR;
		// getLevel is called for its logging side effect as well as its value.
		Log.i(TAG, "SET LOG LEVEL SUCCESSFULLY: " + String.format("0x%X", getLevel()));
	}

	/**
	 * Get the log level
     */
	public static int getLevel() {
		// Reports the cached flags, which can differ from the bits in level if a flag was assigned
		// directly.
		if(debugEnabled) Log.i(TAG, "Level D is set!");
		if(verboseEnabled) Log.i(TAG, "Level V is set!");
		if(infoEnabled) Log.i(TAG, "Level I is set!");
		if(warnEnabled) Log.i(TAG, "Level W is set!");
		if(errorEnabled) Log.i(TAG, "Level E is set!");
		return level;
	}

	/**
	 * Load log level from file
     */
	public static void loadLevelFromFile() {
		File flagFile = new File(FLAG_FILE_PATH);
		File levelFile = new File(LEVEL_FILE_PATH);

		// Returns silently if the file was already applied or there is no level file; nothing is
		// logged.
		if(flagFile.exists()) return;
		if(!levelFile.exists()) return;

		Log.i(TAG, "BEGIN TO SET LOG LEVEL ...");
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(levelFile));
			String line;
			String value = null;
			while((line = br.readLine()) != null) {
				// Lowercasing makes the key match case-insensitive and also turns a "0X" prefix or
				// hex digits into lowercase for parsing below.
				line = line.toLowerCase();
				if(line.startsWith("loglevel=")) {
					value = line.substring("loglevel=".length()).trim();
					break;
				}
			}

			// Without a loglevel line, the level stays as it is and no flag file is created.
			if(value == null) return;

			try {
				int level;
				try {
					// Tries decimal first, then hex with an optional "0x" prefix. "16" gives 16
					// (LEVEL_ERROR); "0x1f" fails as decimal, is stripped to "1f" and parses as
					// 31. A bare "10" is read as decimal 10, which is VERBOSE plus WARN.
					level = Integer.parseInt(value, 10);
				}
				catch(Exception e) {
					if(value.startsWith("0x")) value = value.substring(2);
					level = Integer.parseInt(value, 16);
				}
				// setLevel runs only when this call creates the flag file; if createNewFile
				// returns false, the parsed level is not applied.
				if(flagFile.createNewFile()) setLevel(level);
				else Log.w(TAG, "CREATE FLAG FILE FAILED!");
			}
			catch(Exception e2) {
				// A value that parses in neither base leaves the level unchanged and creates no
				// flag file.
				e2.printStackTrace();
				Log.w(TAG, "CAN NOT PARSE LOG LEVEL: " + value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "CAN NOT READ LOG LEVEL FILE!");
		}
		finally {
			// Close failures are ignored so they cannot replace an earlier exception or result.
			if(br != null) try { br.close(); } catch(Exception e) { }
		}
	}

	/**
	 * Debug log
	 */
	public static void d(LogConfig cfg, String msg) {
		// Two gates must both pass: the global debug flag and the LEVEL_DEBUG bit in the config's
		// mask. The other level methods below follow the same pattern with their own bit.
		if(!debugEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_DEBUG) == LEVEL_DEBUG) {
			debugWriter.write(cfg.tag(), msg);
		}
	}

	/**
	 * Debug log
     */
	public static void d(LogConfig cfg, String msg, Throwable tr) {
		if(!debugEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_DEBUG) == LEVEL_DEBUG) {
			debugWriter.write(cfg.tag(), msg, tr);
		}
	}

	/**
	 * Info log
     */
	public static void i(LogConfig cfg, String msg) {
		if(!infoEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_INFO) == LEVEL_INFO) {
			infoWriter.write(cfg.tag(), msg);
		}
	}

	/**
	 * Info log
     */
	public static void i(LogConfig cfg, String msg, Throwable tr) {
		if(!infoEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_INFO) == LEVEL_INFO) {
			infoWriter.write(cfg.tag(), msg, tr);
		}
	}

	/**
	 * Error log
     */
	public static void e(LogConfig cfg, String msg) {
		if(!errorEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_ERROR) == LEVEL_ERROR) {
			errorWriter.write(cfg.tag(), msg);
		}
	}

	/**
	 * Error log
     */
	public static void e(LogConfig cfg, String msg, Throwable tr) {
		if(!errorEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_ERROR) == LEVEL_ERROR) {
			errorWriter.write(cfg.tag(), msg, tr);
		}
	}

	/**
	 * Warn log
     */
	public static void w(LogConfig cfg, String msg) {
		if(!warnEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_WARN) == LEVEL_WARN) {
			warnWriter.write(cfg.tag(), msg);
		}
	}

	/**
	 * Warn log
     */
	public static void w(LogConfig cfg, String msg, Throwable tr) {
		if(!warnEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_WARN) == LEVEL_WARN) {
			warnWriter.write(cfg.tag(), msg, tr);
		}
	}

	/**
	 * Warn log
	 */
	public static void w(LogConfig cfg, Throwable tr) {
		if(!warnEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_WARN) == LEVEL_WARN) {
			// Unlike the other level methods, this one has no message to split, so it calls Log.w
			// directly instead of going through warnWriter.
			Log.w(cfg.tag(), tr);
		}
	}

	/**
	 * Verbose log
     */
	public static void v(LogConfig cfg, String msg) {
		if(!verboseEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_VERBOSE) == LEVEL_VERBOSE) {
			verboseWriter.write(cfg.tag(), msg);
		}
	}

	/**
	 * Verbose log
     */
	public static void v(LogConfig cfg, String msg, Throwable tr) {
		if(!verboseEnabled) return;
		if(cfg == null) cfg = defaultConfig;
		if((cfg.logLevel() & LEVEL_VERBOSE) == LEVEL_VERBOSE) {
			verboseWriter.write(cfg.tag(), msg, tr);
		}
	}

	/** The names callers use for the level methods above. */
	public static void debug(LogConfig cfg, String msg) { d(cfg, msg); }
	/**
	 * These aliases accept no Throwable and forward to the two-argument level methods, so the same
	 * two gates apply.
	 */
	public static void log(LogConfig cfg, String msg) { d(cfg, msg); }
	public static void print(LogConfig cfg, String msg) { d(cfg, msg); }
	public static void logDebug(LogConfig cfg, String msg) { d(cfg, msg); }
	public static void info(LogConfig cfg, String msg) { i(cfg, msg); }
	public static void logInfo(LogConfig cfg, String msg) { i(cfg, msg); }
	public static void logResponse(LogConfig cfg, String msg) { i(cfg, msg); }
	public static void error(LogConfig cfg, String msg) { e(cfg, msg); }
	public static void verbose(LogConfig cfg, String msg) { v(cfg, msg); }
	public static void logVerbose(LogConfig cfg, String msg) { v(cfg, msg); }
	public static void warn(LogConfig cfg, String msg) { w(cfg, msg); }
	public static void logWarn(LogConfig cfg, String msg) { w(cfg, msg); }

	/**
	 * Round value up to the nearest multiple of alignValue (a power of two)
     */
	public static int alignUp(int value, int alignValue) {
		// Adds alignValue - 1, then clears the low bits; this is only correct when alignValue is a
		// power of two. Example: alignUp(2500, 1024) = 3523 & ~1023 = 3072, and alignUp(0, 1024) =
		// 0. Values within alignValue of Integer.MAX_VALUE wrap around to a negative result.
		return (value + alignValue - 1) & ~(alignValue - 1);
	}

	private static class DebugWriter extends LogWriter {

		@Override
		void writeChunk(String tag, String chunk) {
			Log.d(tag, chunk);
		}

		@Override
		void writeChunk(String tag, String chunk, Throwable tr) {
			Log.d(tag, chunk, tr);
		}
	}

	private static class InfoWriter extends LogWriter {

		@Override
		void writeChunk(String tag, String chunk) {
			Log.i(tag, chunk);
		}

		@Override
		void writeChunk(String tag, String chunk, Throwable tr) {
			Log.i(tag, chunk, tr);
		}
	}

	private static class VerboseWriter extends LogWriter {

		@Override
		void writeChunk(String tag, String chunk) {
			Log.v(tag, chunk);
		}

		@Override
		void writeChunk(String tag, String chunk, Throwable tr) {
			Log.v(tag, chunk, tr);
		}
	}

	private static class WarnWriter extends LogWriter {

		@Override
		void writeChunk(String tag, String chunk) {
			Log.w(tag, chunk);
		}

		@Override
		void writeChunk(String tag, String chunk, Throwable tr) {
			Log.w(tag, chunk, tr);
		}
	}

	private static class ErrorWriter extends LogWriter {

		@Override
		void writeChunk(String tag, String chunk) {
			Log.e(tag, chunk);
		}

		@Override
		void writeChunk(String tag, String chunk, Throwable tr) {
			Log.e(tag, chunk, tr);
		}
	}

	/**
	 * Handles the splitting; subclasses only choose which Log priority each chunk is written at.
	 */
	private static abstract class LogWriter {

		void write(String tag, String msg) {
			// A null msg throws NullPointerException here.
			int size = msg.length();
			// Chunk count is the length rounded up to a multiple of CHUNK_SIZE. For example, 2500
			// characters give 3 chunks: [0,1024), [1024,2048) and [2048,2500). An empty message
			// gives 0 chunks and writes nothing.
			int num = alignUp(size, CHUNK_SIZE) / CHUNK_SIZE;
			String chunk;
			for(int i=0; i<num; i++) {
				int start = i * CHUNK_SIZE;
				int end = (i+1) * CHUNK_SIZE;
				if(end > size) end = size;
				chunk = msg.substring(start, end);
				writeChunk(tag, chunk);
			}
		}

		void write(String tag, String msg, Throwable tr) {
			int size = msg.length();
			int num = alignUp(size, CHUNK_SIZE) / CHUNK_SIZE;
			String chunk;
			for(int i=0; i<num; i++) {
				int start = i * CHUNK_SIZE;
				int end = (i+1) * CHUNK_SIZE;
				if(end > size) end = size;
				chunk = msg.substring(start, end);
				// The same Throwable is passed with every chunk, so a multi-chunk message logs the
				// stack trace once per chunk.
				writeChunk(tag, chunk, tr);
			}
		}

		abstract void writeChunk(String tag, String chunk);
		abstract void writeChunk(String tag, String chunk, Throwable tr);
	}

}
