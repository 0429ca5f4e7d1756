/*
 * Adapts Tinker's logging interface to Logger. Each level method formats the message and passes
 * it, with a LogConfig built from Tinker's tag, to the Logger call of the same level.
 * printErrStackTrace also hands over the throwable.
 */
package com.nornenex.tinker;

import com.tencent.tinker.lib.util.TinkerLog;
import com.nornenex.account.Logger;

/**
 * Tinker 日志: writes Tinker's log lines through Logger, under Tinker's own tag.
 */
public class TinkerLogImpl implements TinkerLog.TinkerLogImp {

    private static Logger.LogConfig config(final String tag) {
        // A new config is built for each call so every line carries the tag Tinker gave it, with a
        // fixed logLevel of 0.
        return new Logger.LogConfig() {
            @Override
            public String tag() {
                return tag;
            }

            @Override
            public int logLevel() {
                return 0;
            }
        };
    }

    private static String format(String format, Object... params) {
        // With no params the format is returned untouched, so a message holding a bare '%' is not
        // run through String.format, which could throw on it. For example, "100% done" with no
        // params logs as is.
        return (params == null || params.length == 0) ? format : String.format(format, params);
    }

    @Override
    public void v(String tag, String format, Object... params) {
        Logger.v(config(tag), format(format, params));
    }

    @Override
    public void d(String tag, String format, Object... params) {
        Logger.d(config(tag), format(format, params));
    }

    @Override
    public void i(String tag, String format, Object... params) {
        Logger.i(config(tag), format(format, params));
    }

    @Override
    public void w(String tag, String format, Object... params) {
        Logger.w(config(tag), format(format, params));
    }

    @Override
    public void e(String tag, String format, Object... params) {
        Logger.e(config(tag), format(format, params));
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... params) {
        Logger.e(config(tag), format(format, params), tr);
    }
}
