/*
 * Saves the one file carried by a multipart upload on paths containing "?action=addBook". handle
 * reads the body a byte at a time as CRLF lines until the blank line after a Content-Type line,
 * where the file bytes begin. It derives the file size from Content-Length, copies that many bytes
 * from the raw input stream into a .tmp file, renames it, hands it to the activity and writes a
 * raw HTTP JSON reply.
 */
package com.nornenex.bookshelf.local;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.nornenex.app.XXSYMainActivity;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.StoragePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class UploadHandler implements RequestHandler {

	private static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return UploadHandler.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	private Activity activity;

	public UploadHandler(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Needs the activity to be an XXSYMainActivity; it gets the saved file's path under a fixed
	 * message code.
	 */
	private void addToBookshelf(String fileName) {
		if (activity != null) {
			Logger.print(log,"addToBookshelf: path:"+ fileName+";"+Environment.getExternalStorageDirectory().getPath());
			((XXSYMainActivity)activity).sendMessage(67108867, fileName);
		}
	}

	@Override
	public void handle(String rootDir, HttpConnection connection) throws Exception {
		HttpHeaders httpHeaders = connection.getRequestHeaders();
		int length = 0;
		// Names match ignoring case since HttpHeaders keys are case-sensitive; a missing header
		// leaves length at 0.
		for (Map.Entry<String, String> entry : httpHeaders.entries()) {
			if (null != entry && entry.getKey().equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(entry.getValue());
				break;
			}
		}
		ByteStreamReader reader = connection.getByteStreamReader();
		boolean isContent = false;
		int ret = reader.read();
		int lengthTmp = 0;
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		ArrayList<String> stringList = new ArrayList<String>();
		String lastStr = "";
		boolean bCR = false;
		while(ret != -1 && ret != 0xffff){
			lengthTmp++;
			ba.write((byte)ret);
			if(ret == 13){
				bCR = true;
			}
			// A LF after any CR ends the line, whose last two bytes, the CR and LF, are then cut
			// off.
			if(ret == 10 && bCR){
				bCR = false;
				String tmp = new String(ba.toByteArray());
				tmp = tmp.substring(0, tmp.length() - 2);
				if (!TextUtils.isEmpty(tmp)) {
					Logger.print(log,"UploadFile---->loadData---->tmp2:"+ tmp);
					stringList.add(tmp);
					isContent = false;
				}
				else{
					// A blank line after a Content-Type line ends the part headers and starts the
					// file copy below in this same pass.
					if (!TextUtils.isEmpty(lastStr)) {
						if (lastStr.startsWith("Content-Type")) {
							isContent = true;
						}
					}
				}
				Logger.print(log,"UploadFile---->loadData---->lastTmp:"+ tmp);
				lastStr = tmp;
				ba = new ByteArrayOutputStream();
			}
			if(isContent){
				String fileName = "";
				for (int i = 0; i < stringList.size(); i++) {
					if (stringList.get(i).startsWith("Content-Disposition")) {
						fileName = stringList.get(i);
					}
				}
				// E.g. 'Content-Disposition: form-data; name="file"; filename="a.txt"' yields '
				// filename="a.txt"', and dropping its 11 leading characters and the closing quote
				// leaves a.txt.
				String tmpFileName = fileName.split(":")[1].split(";")[2];
				tmpFileName = tmpFileName.substring(11, tmpFileName.length() - 1);
				// Keep only the last path segment so the upload stays in the upload directory
				tmpFileName = new File(tmpFileName).getName();
				Logger.print(log,"UploadFile---->loadData---->upload fileName:"+ tmpFileName);
				String path = StoragePaths.getUploadDir() + tmpFileName;
				// Bytes after the file: CRLF, the boundary line (the body's first kept line), an
				// Upload part holding Submit Query, the boundary plus "--", and a final CRLF.
				int val = ("\r\n" + stringList.get(0) + "\r\n" + "Content-Disposition: form-data; name=\"Upload\"\r\n" + "\r\n" + "Submit Query\r\n" + stringList.get(0) + "--").getBytes().length;
				val += "\r\n".getBytes().length;
				// File size, e.g. Content-Length 5000 minus 300 bytes read minus val 120 gives
				// 4580.
				int num = length - lengthTmp - val;
				File fileTmp = new File(path+".tmp");
				File file = new File(path);		
				// Any older .tmp or finished file with this name is deleted, so the upload
				// replaces it.
				int x = num < 10240 ? num : 10240;
				if(fileTmp.exists()){
					fileTmp.delete();
				}
				if(file.exists()){
					file.delete();
				}
				byte[] message = new byte[10240];
				BufferedInputStream bInput = new BufferedInputStream(connection.getInputStream());
				FileOutputStream fs = new FileOutputStream(path+".tmp");
				try {
				int numWrit = bInput.read(message, 0, x);
				int numRead = 0;
				// Each read asks for at most the bytes still due, so numRead never passes num:
				// 25000 bytes arrive as 10240, 10240 and 4520.
				while(numWrit != -1){
					numRead += numWrit;
					fs.write(message, 0, numWrit);
					if(numRead < num){
						x = num - numRead > 10240 ? 10240 : num - numRead;
						numWrit = bInput.read(message, 0, x);
						continue;
					}
					String response;
					if(numRead == num){
						// The move comes before the activity is told, so the path it gets names
						// the complete file.
						FileUtils.moveFile(path + ".tmp", path);
						addToBookshelf(path);
						Logger.print(log,"UploadFile---->loadData---->upload success");
						
						JSONObject object = new JSONObject();
						object.put("code", 0);
						object.put("msg", "upload success");
						String msg = object.toString();
						
						response = "HTTP/1.1 200 OK\r\n" + "Accept-Ranges:none\r\n"
								+ "Connection:close\r\n"
								+ "Content-Type:application/json\r\n"
				                + "Server: liteserver 1.0\r\n"
								+ "Accept-Ranges:none\r\n"
								+ "Content-Length:"
								+ msg.getBytes().length + "\r\n\r\n" + msg;
					}
					else{
						Logger.print(log,"UploadFile---->loadData---->upload failed");
						
						JSONObject object = new JSONObject();
						object.put("code", 1);
						object.put("msg", "length error");
						String msg = object.toString();
					
						response = "HTTP/1.1 500 error\r\n" + "Accept-Ranges:none\r\n"
								+ "Connection:close\r\n"
								+ "Server: liteserver 1.0\r\n"
								+ "Content-Type:application/json\r\n"
								+ "Accept-Ranges:none\r\n" + "Content-Length:"
								+ msg.getBytes().length + "\r\n\r\n" + msg;
					}
					try {
						Logger.print(log,"UploadFile---->loadData---->response:"+ response);
						connection.getOutputStream().write(response.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				} finally {
				try {
					fs.flush();
					fs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
				// The reply is sent ("Connection:close"): the server closes the socket once this
				// returns. Reading on would wait for the client to close until the socket times out.
				return;
			}
			ret = reader.read();
		}
	}

	/**
	 * Matches the action text anywhere in the path, query included.
	 */
	@Override
	public boolean matches(String pathName) {
		if (pathName.contains("?action=addBook"))
			return true;
		return false;
	}

}
