/* Stand-in for the afinal library (not served by any registry): starts file downloads over
 * HTTP (see HttpHandler). */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

public class FinalHttp {

    /**
     * Downloads url into the file target on a thread of its own.
     *
     * @param isResume continue a partial target file with a Range request
     * @return the handler that stops the download and tells its progress
     */
    public HttpHandler<File> download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>(url, target, isResume, callBack);
        new Thread(handler, "FinalHttp-download").start();
        return handler;
    }
}
