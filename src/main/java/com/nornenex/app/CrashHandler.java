package com.nornenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static Context appContext;
    // CrashHandler实例
    private static CrashHandler instance;

    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static synchronized CrashHandler getInstance(Context context) {
        // Only the first call's context is kept; contexts passed later are ignored.
        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler();
            appContext = context;
        }
        return CrashHandler.instance;
    }

    private static final LogConfig logger = new LogConfig() {

        @Override
        public String tag() {
            return "XXSYExceptionHandler";
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };


    /**
     * Looks up the launch intent for com.nornenex and starts it with a cleared top, then reports
     * the process kill to Umeng and kills the process; the start must come first, since nothing
     * runs after the kill.
     */
    private void restartApp(Thread thread, Throwable ex) {
        Context context = appContext;
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.nornenex");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appContext.startActivity(intent);

        // 退出程序
        UmengAnalytics.onKillProcess(appContext);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // 获取崩溃信息，打印到log中


        try {
            if (appContext == null) {
                ex.printStackTrace();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                // The stack trace is rendered to one string so it lands in a single log entry.
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                Logger.e(logger, "uncaughtException  错误信息---->" + sw.toString());

                // The restart runs on a new thread after 2000 ms, giving the log call time to
                // finish before the process is killed.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        restartApp(thread, ex);
                    }
                }.start();


            }
        } catch (Exception ee) {
            // Failures while handling the crash are printed and the process is killed, so this
            // handler itself never rethrows.
            ee.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
