/*
 * Runs a small HTTP/1.1 server. start launches a thread that binds the configured port and accepts
 * connections until stop. Each accepted socket is recorded in a shared list and passed to a cached
 * thread pool. handleSocket reads the request head one value at a time up to the blank line and
 * parses the header lines. It then takes the target from the first line and hands it to every
 * registered handler whose matches accepts it, then closes the socket. A failure produces a JSON
 * 500 reply. stop clears the running flag, closes the listening socket, shuts the pool down and
 * closes every socket still recorded.
 */
package com.nornenex.bookshelf.local;

import android.text.TextUtils;

import com.nornenex.account.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalHttpServer {

    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
        public String tag() {
            return LocalHttpServer.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private TransferSettings settings;
    private ServerSocket serverSocket;
    private List<RequestHandler> handlers;
    /**
     * stop clears this flag, but the accept loop only checks it between accepts; closing
     * serverSocket is what ends an accept already blocked.
     */
    private boolean running;
    /**
     * These are open connections still being served; listen, handleSocket and stop all lock on
     * this list before changing it.
     */
    private ArrayList<Socket> sockets;

    /**
     * stop shuts this pool down, so start replaces it with a new one to allow the server to be
     * restarted.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public LocalHttpServer(TransferSettings settings) {
        this.settings = settings;
        handlers = new ArrayList<RequestHandler>();
        sockets = new ArrayList<Socket>();
    }

    public void clearHandlers() {
        handlers.clear();
    }

    public void addHandler(RequestHandler handler) {
        handlers.add(handler);
    }

    public void setSettings(TransferSettings settings) {
        this.settings = settings;
    }

    public void start() {
        running = true;
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }

        // accept blocks, so listening runs on its own thread and start returns at once.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        });
        t.setName("thread.xxsysendbook.serverlite");
        t.start();
    }

    protected void listen() {
        try {
            int port = settings.getPort();
            // An address built from only a port binds the wildcard address, so the server listens
            // on every interface.
            InetSocketAddress address = new InetSocketAddress(port);
            serverSocket = new ServerSocket();
            serverSocket.bind(address);
            while (running) {
                try {
                    final Socket socket = serverSocket.accept();
                    // A read that waits longer than this timeout throws, which sends the client
                    // the 500 reply and closes the socket.
                    socket.setSoTimeout(settings.getTimeout());
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    executor.submit(new Runnable() {
                        public void run() {
                            handleSocket(socket);
                        }
                    });
                } catch (Exception e) {
                    // Any accept failure ends the loop, including the exception raised when stop
                    // closes serverSocket during a blocked accept.
                    e.printStackTrace();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleSocket(Socket socket) {
        HttpConnection con = new HttpConnection();
        boolean isHeadEnd = false;

        ArrayList<String> tmpList = new ArrayList<String>();
        try {
            ByteStreamReader byteStreamReader = new ByteStreamReader(socket.getInputStream());
            // One iterator is used per connection; it is walked only once because only the first
            // line of the head is dispatched.
            Iterator<RequestHandler> iterator = handlers.iterator();
            int b = byteStreamReader.read();
            // each value read is appended as a single code point
            final int[] buffer = new int[1];
            String tmp = null;
            // Reading stops at end of stream (-1), at 65535, or once the blank line ends the head;
            // the head is never read further than that.
            while (b != -1 && b != 65535) {
                buffer[0] = b;
                if (tmp == null) {
                    tmp = new String();
                }
                // tmp collects the current line; each value read is appended as a single
                // character.
                tmp += new String(buffer, 0, buffer.length);
                // A line ends only at LF directly after CR. For example "Host: x\r\n" yields
                // "Host: x", while a bare LF stays in tmp and the line continues.
                if (b == 10) {
                    if (tmp.length() >= 2 && tmp.substring(tmp.length() - 2).equals("\r\n")) {
                        String tmp2 = tmp.substring(0, tmp.length() - 2);
                        Logger.log(logConfig, "TransferServer--->loadData-->tmp2:" + tmp2);
                        if (!TextUtils.isEmpty(tmp2)) {
                            tmpList.add(tmp2);
                            tmp = null;
                        } else {
                            // an empty line ends the request head
                            Logger.log(logConfig, "TransferServer--->loadData-->isHeadEnd:" + tmp2);
                            tmp = null;
                            isHeadEnd = true;
                        }
                    }
                }
                if (isHeadEnd) {
                    break;
                }
                b = byteStreamReader.read();
            }
            // If the stream ends before the blank line, nothing is dispatched or sent, and the
            // finally block closes the socket.
            if (isHeadEnd) {
                String peerName = null;
                if (tmpList.size() > 0) {
                    HttpHeaders headers = new HttpHeaders();
                    con.setSocket(socket);
                    con.setOutputStream(socket.getOutputStream());
                    con.setInputStream(socket.getInputStream());
                    con.setByteStreamReader(byteStreamReader);
                    for (int j = 0; j < tmpList.size(); ++j) {
                        String key = tmpList.get(j);
                        String[] values = key.split(":", 2);
                        if (values.length == 2) {
                            headers.put(values[0], tmpList.get(j).substring(values[0].length() + 1).trim());
                        }
                    }
                    con.setRequestHeaders(headers);

                    for (int idx = 0; idx < tmpList.size(); ++idx) {
                        String key = tmpList.get(idx);
                        // The second space-separated token is the target, for example
                        // "/?action=getBooksList". A line without a space throws here, which leads
                        // to the 500 reply.
                        peerName = key.split(" ")[1];
                        // Every matching handler runs, in the order they were added, and all of
                        // them share this connection and its output stream.
                        while (iterator.hasNext()) {
                            RequestHandler currentHandler = iterator.next();
                            if (currentHandler.matches(peerName)) {
                                currentHandler.handle(peerName, con);
                            }
                        }
                        // only the first line is the request line
                        break;
                    }
                    tmpList.clear();
                    try {
                        Logger.log(logConfig, "TransferServer--->loadData-->peer 22:" + peerName);
                        // The socket is closed once the handlers return, so the check in the
                        // finally block skips a second close.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Logger.log(logConfig, "TransferServer--->loadData-->peer 22:" + peerName);
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // This starts as the original failure and is replaced if writing the 500 reply also
            // fails, so the printed trace is of the last error.
            Exception error = e;
            try {
                JSONObject json = new JSONObject();
                json.put("code", 2);
                json.put("msg", "Unknown error");
                String jsonStr = json.toString();
                String response = "HTTP/1.1 500 error\r\n" + "Connection:close\r\n" +
                        "Accept-Ranges:none\r\n" + "Content-Type:application/json\r\n" +
                        "Content-Length:" + jsonStr.getBytes().length + "\r\n" + "\r\n" + jsonStr;
                OutputStream os = socket.getOutputStream();
                os.write(response.getBytes());
                os.flush();
            } catch (JSONException jsonException) {
                error = jsonException;
            } catch (IOException ioException) {
                error = ioException;
            }
            error.printStackTrace();
            final StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            error.printStackTrace(printWriter);
        } finally {
            try {
                if (socket != null && !socket.isClosed())
                    socket.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            synchronized (sockets) {
                // The entry is removed only after the socket is closed, so stop never touches a
                // connection that has already finished.
                sockets.remove(socket);
            }
        }
    }

    public void stop() throws Exception {
        if (running) {
            running = false;
            if (serverSocket != null) {
                if (!serverSocket.isClosed()) serverSocket.close();
                serverSocket = null;
                // The pool is shut down only when a listening socket existed. Tasks already
                // running are left to finish, and closing the sockets below makes their blocking
                // reads fail.
                executor.shutdown();
            }

            synchronized (sockets) {
                // Each socket is closed under the list's lock, so handleSocket's removals wait
                // until this loop has finished and the list is cleared.
                for (int idx = 0; idx < sockets.size(); ++idx) {
                    Socket sc = sockets.get(idx);
                    try {
                        if (!sc.isClosed())
                            sc.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sockets.clear();
            }

        }
    }

}
