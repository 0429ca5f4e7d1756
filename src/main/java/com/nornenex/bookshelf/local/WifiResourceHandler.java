/*
 * Serves static files from the app's "wifi" asset folder over an HTTP connection. matches accepts
 * the site root or a URI ending in a known file extension. handle maps the last path segment to an
 * asset subfolder by that extension, loads the whole asset into memory and writes a 200 response
 * with headers and body.
 */
package com.nornenex.bookshelf.local;

import android.text.TextUtils;

import com.nornenex.app.AppManager;
import com.nornenex.account.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class WifiResourceHandler implements RequestHandler
{

	/**
	 * Log settings that tag messages with this class's simple name at level 0.
	 */
	private static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return WifiResourceHandler.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	public WifiResourceHandler()
	{
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns no bytes. It does not
	 * close the stream, so the caller must.
	 */
	public static byte[] readAll(InputStream is) throws IOException
	{
		final int DefaultByteArraySize = 1024;

		byte[] output;
		int readed;
		byte[] buffer = new byte[DefaultByteArraySize];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while ((readed = is.read(buffer)) > 0)
			bos.write(buffer, 0, readed);

		output = bos.toByteArray();

		return output;
	}

	@Override
	public void handle(String uri, HttpConnection connection) throws Exception
	{
		String path = "";
		String uriSub;
		String sub = "";
		OutputStream output = connection.getOutputStream();

		// The query is cut off only when '?' comes after the first character, so "/a.css?v=2"
		// becomes "/a.css".
		int index = uri.indexOf("?");
		Logger.print(log, "WifiTransBook--->loadData--->index:" + index);
		if (index > 0) {
			uriSub = uri.substring(0, index);
		} else {
			uriSub = uri;
		}

		Logger.print(log, "WifiTransBook--->loadData--->indexhander uriSub:" + uriSub);
		
		// A bare host:port, with or without a trailing slash, or "/" serves the index page.
		if (uriSub.endsWith(":2121") || uriSub.endsWith(":2121/") || uriSub.equals("/")) {
			sub = "index.html";
			path = "wifi/index.html";
		} else {
			// Keeps the text after the last '/', so "/x/style.css" gives "style.css" and the path
			// "wifi/css/style.css".
			sub = uriSub.substring(uriSub.lastIndexOf("/") + 1);

			// A URI ending in '/' leaves an empty segment, and the method returns without writing
			// any response.
			if (TextUtils.isEmpty(sub)) {
				return;
			}
			
			if (sub.endsWith(".html")) {
				path = "wifi/" + sub;
			}
			
			if (sub.endsWith(".css")) {
				path = "wifi/css/" + sub;
			}
			
			if (sub.endsWith(".js") || sub.endsWith(".swf")) {
				path = "wifi/js/" + sub;
			}
			
			if (sub.endsWith(".png") || sub.endsWith(".jpg")) {
				path = "wifi/i/" + sub;
			}
		}
		
		// A missing asset throws here, before any header has been written.
		InputStream stream = AppManager.getContext().getAssets().open(path);

		byte[] html = readAll(stream);
		stream.close();

		// Content-Length is the asset's byte count, and the empty CRLF line written after the
		// headers ends the header block.
		PrintStream ps = new PrintStream(output);
		ps.print("HTTP/1.1 200 OK\r\n");
		ps.print("Accept-Ranges:none\r\n");
		ps.print("Connection:close\r\n");
		ps.print("Content-Length:" + html.length + "\r\n");

		// The root case set sub to "index.html", so it is sent as text/html.
		if (sub.endsWith(".css")) {
			ps.print("Content-Type:text/css\r\n");
		} else if (sub.endsWith(".js")) {
			ps.print("Content-Type:text/javascript\r\n");
		} else if (sub.endsWith(".html")) {
			ps.print("Content-Type:text/html\r\n");
		} else if (sub.endsWith(".png")) {
			ps.print("Content-Type:image/png\r\n");
		} else if (sub.endsWith(".jpg")) {
			ps.print("Content-Type:image/jpeg\r\n");
		} else if (sub.endsWith(".swf")) {
			ps.print("Content-Type:application/x-shockwave-flash\r\n");
		} else {
			ps.print("Content-Type:text/plain\r\n");
		}
		ps.print("Server:liteserver\r\n");

		ps.print("\r\n");
		ps.write(html);
		return;
	}

	@Override
	public boolean matches(String uri)
	{
		String uriSub;
	
		Logger.print(log, "WifiTransBook----->uri: " + uri);
		int index = uri.indexOf("?");
		Logger.print(log, "WifiTransBook----->index: " + index);
		// Uses the same query cut as handle. "/?x=1" is rejected here, while a plain "/" is
		// accepted in the else branch.
		if (index > 0) {
			uriSub = uri.substring(0, index);
			
			Logger.print(log, "WifiTransBook----->uriSub: " + uriSub);
			if (uriSub.equals("/")) {
				return false;
			} else {
				return (uriSub.endsWith(":2121") || uriSub.endsWith(":2121/") ||  uriSub.endsWith(".js") || uriSub.endsWith(".html") || uriSub.endsWith(".css") || uriSub.endsWith(".jpg") || uriSub.endsWith(".png") || uriSub.endsWith(".swf") || uriSub.equals("/"));
			}
			
		} else {
			return (uri.endsWith(":2121") || uri.endsWith(":2121/") ||  uri.endsWith(".js") || uri.endsWith(".html") || uri.endsWith(".css") || uri.endsWith(".jpg") || uri.endsWith(".png") || uri.endsWith(".swf") || uri.equals("/"));
		}
	}

}
