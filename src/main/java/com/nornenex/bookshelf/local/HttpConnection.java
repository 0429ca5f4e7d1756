/*
 * Carries the state of one accepted request: the socket, its streams, the reader that consumed the
 * request head, and the parsed request headers. LocalHttpServer fills it in before calling the
 * handlers. Handlers then read headers and body from it and write their replies to
 * getOutputStream. isClosed reports a socket as closed when it is missing, disconnected or half
 * shut down, and close releases the streams and then the socket.
 */
package com.nornenex.bookshelf.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HttpConnection implements ConnectionCheck {

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private RequestParams params;
    private HttpHeaders requestHeaders;
    private HttpHeaders responseHeaders;
    /**
     * This is the same reader that parsed the request head, so handlers can continue reading the
     * body from where head parsing stopped.
     */
    private ByteStreamReader byteStreamReader;


    public HttpConnection() {
    }

    public void setSocket(Socket sc) {
        socket = sc;
    }

    public Socket getSocket() {
        return socket;
    }

    protected void setParams(RequestParams p) {
        params = p;
    }

    protected RequestParams getParams() {
        return params;
    }

    protected void setRequestHeaders(HttpHeaders rh) {
        requestHeaders = rh;
    }

    public HttpHeaders getRequestHeaders() {
        return requestHeaders;
    }

    protected void setResponseHeaders(HttpHeaders rh) {
        responseHeaders = rh;
    }

    protected HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public void setInputStream(InputStream is) {
        inputStream = is;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setOutputStream(OutputStream os) {
        outputStream = os;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public ByteStreamReader getByteStreamReader() {
        return byteStreamReader;
    }

    public void setByteStreamReader(ByteStreamReader byteStreamReader) {
        this.byteStreamReader = byteStreamReader;
    }

    @Override
    public boolean isClosed() {
        return isSocketClosed();
    }

    public boolean isSocketClosed() {
        // A missing or never-connected socket counts as closed, just like an explicitly closed
        // one.
        if (socket == null || !socket.isConnected() || socket.isClosed()) {
            return true;
        }

        // A shutdown of either direction is enough to report closed, since a half-open socket can
        // no longer carry a full request and reply.
        if (socket.isInputShutdown() || socket.isOutputShutdown()) {
            return true;
        }

        return false;
    }

    /**
     * Streams are closed before the socket. Because there is a single try, an IOException from an
     * earlier close skips the remaining ones.
     */
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
