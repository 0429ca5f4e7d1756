/* Stand-in for the afinal library (not served by any registry): callbacks of an HTTP task,
 * delivered on the main thread. Override the ones needed. */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    /** Bytes so far (current) of count; called only while count is known. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /**
     * @param errorNo the HTTP status for an HTTP error, else 0; a stop() arrives as 0 with
     *                {@link HttpHandler#USER_STOP_MESSAGE}
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
