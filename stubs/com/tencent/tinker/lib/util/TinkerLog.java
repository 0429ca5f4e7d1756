/* Stand-in for the Tencent Tinker SDK (not served by any registry): Tinker's log, written
 * through a replaceable TinkerLogImp (android.util.Log until one is set). */
package com.tencent.tinker.lib.util;

import android.util.Log;

public class TinkerLog {

    /** Where Tinker's log lines go; messages are String.format patterns with their arguments. */
    public interface TinkerLogImp {
        void v(String tag, String format, Object... params);

        void d(String tag, String format, Object... params);

        void i(String tag, String format, Object... params);

        void w(String tag, String format, Object... params);

        void e(String tag, String format, Object... params);

        void printErrStackTrace(String tag, Throwable tr, String format, Object... params);
    }

    private static final TinkerLogImp DEFAULT_IMP = new TinkerLogImp() {
        @Override
        public void v(String tag, String format, Object... params) {
            Log.v(tag, format(format, params));
        }

        @Override
        public void d(String tag, String format, Object... params) {
            Log.d(tag, format(format, params));
        }

        @Override
        public void i(String tag, String format, Object... params) {
            Log.i(tag, format(format, params));
        }

        @Override
        public void w(String tag, String format, Object... params) {
            Log.w(tag, format(format, params));
        }

        @Override
        public void e(String tag, String format, Object... params) {
            Log.e(tag, format(format, params));
        }

        @Override
        public void printErrStackTrace(String tag, Throwable tr, String format, Object... params) {
            Log.e(tag, format(format, params), tr);
        }
    };

    private static TinkerLogImp imp = DEFAULT_IMP;

    static String format(String format, Object... params) {
        return (params == null || params.length == 0) ? format : String.format(format, params);
    }

    /** A null imp restores the default. */
    public static void setTinkerLogImp(TinkerLogImp newImp) {
        imp = newImp == null ? DEFAULT_IMP : newImp;
    }

    public static void v(String tag, String format, Object... params) {
        imp.v(tag, format, params);
    }

    public static void d(String tag, String format, Object... params) {
        imp.d(tag, format, params);
    }

    public static void i(String tag, String format, Object... params) {
        imp.i(tag, format, params);
    }

    public static void w(String tag, String format, Object... params) {
        imp.w(tag, format, params);
    }

    public static void e(String tag, String format, Object... params) {
        imp.e(tag, format, params);
    }

    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... params) {
        imp.printErrStackTrace(tag, tr, format, params);
    }
}
