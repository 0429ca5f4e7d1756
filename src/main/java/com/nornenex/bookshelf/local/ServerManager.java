/*
 * Keeps one lazily created manager for the local server on fixed port 2121. start builds fresh
 * settings and a new LocalHttpServer and registers UploadHandler, WifiResourceHandler and
 * BookListHandler in that order, so they are tried in that order for each request. stop clears the
 * handlers and shuts the server down.
 */
package com.nornenex.bookshelf.local;

import android.app.Activity;
import android.content.SharedPreferences;

public class ServerManager {
    private static ServerManager instance = null;
    public static final int PORT = 2121;
    private LocalHttpServer server;

    public static ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    public void start(Activity activity, SharedPreferences prefs) {
        TransferSettings settings = new TransferSettings();
        settings.setPort(PORT);
        // This replaces any earlier server without stopping it, so stop reaches only the latest
        // one; stop should be called before starting again on the same port.
        server = new LocalHttpServer(settings);
        server.addHandler(new UploadHandler(activity));
        server.addHandler(new WifiResourceHandler());
        server.addHandler(new BookListHandler(prefs));
        server.start();
    }

    public void stop() {
        try {
            if (server != null) {
                // Handlers are removed before the sockets are closed, so pool threads that
                // dispatch a request after this point find no handler to call.
                server.clearHandlers();
                server.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
