/* Stand-in for the afinal library (not served by any registry): one download over HTTP into a
 * file, on its own thread, resuming a partial file with a Range request, and reporting to its
 * AjaxCallBack on the main thread. Carries the font short name the font download registers it by. */
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {

    /** strMsg of the onFailure (errorNo 0) that follows a stop(). */
    public static final String USER_STOP_MESSAGE = "user stop download thread";

    private static final int TIMEOUT_MILLIS = 15000;
    private static final long LOADING_INTERVAL_MILLIS = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String target;
    private final boolean resume;
    private final AjaxCallBack<T> callBack;

    private volatile boolean stopped = false;
    private volatile boolean finished = false;
    private volatile long count = -1;
    private volatile long current = 0;
    private String fontShortName;

    public HttpHandler(String url, String target, boolean resume, AjaxCallBack<T> callBack) {
        this.url = url;
        this.target = target;
        this.resume = resume;
        this.callBack = callBack;
    }

    /** Stops the download; the partial file stays for a later resume. */
    public void stop() {
        stopped = true;
    }

    /** True once the download was stopped or has ended, i.e. it is not running. */
    public boolean isStop() {
        return stopped || finished;
    }

    /** Percent of the file received so far, 0 while its size is unknown. */
    public long getDownloadProgress() {
        long total = count;
        return total > 0 ? current * 100 / total : 0;
    }

    public void setFontShortName(String fontShortName) {
        this.fontShortName = fontShortName;
    }

    public String getFontShortName() {
        return fontShortName;
    }

    @Override
    public void run() {
        File file = new File(target);
        HttpURLConnection connection = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long existing = (resume && file.exists()) ? file.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int status = connection.getResponseCode();
            if (existing > 0 && status == 416) {
                // the range starts at the end: the file is already whole
                count = existing;
                current = existing;
                postLoading();
                postSuccess(file);
                return;
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                postFailure(new IOException("HTTP " + status), status, connection.getResponseMessage());
                return;
            }
            // a 200 answer to a Range request sends the whole file again
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            long start = append ? existing : 0;
            long length = connection.getContentLengthLong();
            count = length < 0 ? -1 : start + length;
            current = start;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                long lastLoading = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    long now = System.currentTimeMillis();
                    if (now - lastLoading >= LOADING_INTERVAL_MILLIS) {
                        lastLoading = now;
                        postLoading();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                postFailure(new IOException(USER_STOP_MESSAGE), 0, USER_STOP_MESSAGE);
                return;
            }
            if (count < 0) {
                count = current;
            }
            postLoading();
            postSuccess(file);
        } catch (IOException e) {
            if (stopped) {
                postFailure(e, 0, USER_STOP_MESSAGE);
            } else {
                postFailure(e, 0, e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postLoading() {
        final long total = count;
        final long done = current;
        if (total <= 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, done);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void postSuccess(final File file) {
        finished = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess((T) file);
            }
        });
    }

    private void postFailure(final Throwable t, final int errorNo, final String strMsg) {
        finished = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, errorNo, strMsg);
            }
        });
    }
}
