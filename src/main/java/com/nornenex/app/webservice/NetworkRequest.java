/*
 * Sends HTTP requests to a base URL plus a relative path and returns an int result. That result is
 * 0 after a 200 response has been read and passed to the subclass's parseHttpContent, the raw HTTP
 * status for any other response, and 9997, 9998 or 9999 for timeouts, socket or host errors, and
 * other failures. Each public entry point calls a compose helper that opens and configures the
 * connection (and for POSTs writes the body), then reads the response and closes its stream.
 * httpGet and httpPost build parameters by reflection from the request object's public fields,
 * while httpPost also clears a shared HTTPS flag in BookcityHelper on any failure.
 */
package com.nornenex.app.webservice;

import com.nornenex.account.BookcityHelper;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.UrlConstants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

abstract class NetworkRequest {
	/**
	 * Log settings passed to every Logger.log call in this class: the tag is the class's simple
	 * name and the level is 0.
	 */
	private static final Logger.LogConfig logger = new Logger.LogConfig() {

		@Override
		public String tag() {
			return NetworkRequest.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	private WebService.BaseRequest mReq;
	private String mUrl;
	private String mBody;
	private WebService.ResponseContainer mResponseContainer;
	private WebService.BaseRequest mNewReq;

	/**
	 * mReq and mNewReq both receive nreq, so the GET query and the POST form are built from the
	 * same object.
	 */
	public NetworkRequest(String url, String body, WebService.ResponseContainer cont, WebService.BaseRequest nreq) {
		mUrl = url;
		mBody = body;
		mResponseContainer = cont;
		mReq = nreq;
		mNewReq = nreq;
	}
	
	
	
	/**
	 * The field loop runs outside the try, so an IllegalAccessException from Field.get reaches the
	 * caller instead of becoming a numeric code.
	 */
	public int httpGet() throws IllegalAccessException, IllegalArgumentException{
		String url = UrlConstants.baseUrl + this.mUrl;

		// getFields returns public fields, inherited ones included, in no order the language
		// promises.
		Field[] fields = mReq.getClass().getFields();
		StringBuffer params = new StringBuffer();
		for (Field field : fields) {
			// A null field value is concatenated as the text "null".
			params.append(field.getName() + "=" + field.get(mReq));
			Logger.log(logger, field.getName() + "=" + field.get(mReq) + "\n");
			params.append("&");
		}
		// Drops the trailing separator: fields a=1 and b=x give "a=1&b=x&", trimmed to "a=1&b=x".
		// With no public fields the URL still ends in "?".
		if (params.length() > 0) {
			params.deleteCharAt(params.length() - 1);
		}
		String urlResult = url + "?" + params.toString();
		Logger.log(logger, "httpGetEx: " + urlResult);
		HttpURLConnection conn = null;
		// Stays 9999 only if something before getResponseCode fails in a way no specific catch
		// handles.
		int code = 9999;
		try {
			conn = composeGetRequest(new URL(urlResult));
			code = conn.getResponseCode();
			Logger.log(logger, "httpGetEx status code: " + code);
			// Only a 200 response is read and parsed; any other status is returned unchanged.
			if (code == 200) {
				InputStreamReader isr = new InputStreamReader(
						conn.getInputStream());
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder content = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so a body "a\nb" reaches the parser as "ab".
				while ((line = reader.readLine()) != null) {
					content.append(line);
				}
				Logger.log(logger, "httpGetEx: " + urlResult
						+ "\nresponse content: \n" + content.toString());
				parseHttpContent(content.toString(), mResponseContainer);
				// Set only after parseHttpContent returns; if the parser throws, the generic catch
				// turns the result into 9999.
				code = 0;
			}
			
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			code = 9997;
		} catch (SocketException e) {
			e.printStackTrace();
			code = 9998;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			code = 9998;
		} catch (Exception e) {
			e.printStackTrace();
			code = 9999;
		} finally {
			// Reopens the input stream only to close it; anything thrown here, such as when no
			// stream can be obtained for an error status, is printed and ignored so the computed
			// code is still returned.
			if (conn != null) {
				try {
					InputStream instr = conn.getInputStream();
					if (instr != null) {
						instr.close();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return code;
	}

	public int httpPost() {
		String url = UrlConstants.baseUrl + this.mUrl;

		String urlResult = url;
		// POST sends the form built from mNewReq in the body and adds no query string to the URL.
		int code = 9999;
		HttpURLConnection conn = null;
		// no HTTPS connection is opened in this method
		HttpsURLConnection httpsConn = null;
		try {
			conn = composeHttpPostRequest(new URL(urlResult), mBody, this.mNewReq);
			code = conn.getResponseCode();
			Logger.log(logger, "Post: urlResult: " + urlResult
					+ "\nreq:" + this.mNewReq);
			Logger.log(logger, "Post status code: " + code);
			if (code == 200) {
				InputStreamReader isr = null;
				// Both branches read conn, the only connection opened here (httpsConn stays null).
				if(BookcityHelper.isHttpsEnabled()){
					isr = new InputStreamReader(
							conn.getInputStream());
				}else{
					isr = new InputStreamReader(
						conn.getInputStream());
				}
				
				
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder content = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					content.append(line);
				}
				Logger.log(logger, "httpPost: " + urlResult
						+ "\nresponse content: \n" + content.toString());
				parseHttpContent(content.toString(), mResponseContainer);
				code = 0;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			code = 9997;
			// Every failure path turns the shared HTTPS flag off, so later isHttpsEnabled checks
			// return false; nothing in this method turns it back on.
			BookcityHelper.setHttpsEnabled(false);
		} catch (SocketException e) {
			e.printStackTrace();
			code = 9998;
			BookcityHelper.setHttpsEnabled(false);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			code = 9998;
			BookcityHelper.setHttpsEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
			code = 9999;
			BookcityHelper.setHttpsEnabled(false);
		} finally {
			if (conn != null) {
				try {
					InputStream instr = conn.getInputStream();
					if (instr != null) {
						instr.close();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return code;
	}

	public int httpPostUpload() {
		int code = 9999;
		String url = UrlConstants.baseUrl + this.mUrl;
		
		String urlResult = url;
		// Logs the URL before connecting, unlike the other two entry points.
		Logger.log(logger, "httpPost: url: " + urlResult);
		HttpURLConnection conn = null;
		try {

			conn = composePostUploadRequest(new URL(urlResult), mBody);
			code = conn.getResponseCode();
			Logger.log(logger, "httpPost status code: " + code);
			if (code == 200) {
				InputStreamReader isr = new InputStreamReader(conn
						.getInputStream());
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder content = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					content.append(line);
				}
				Logger.log(logger, "httpPost: " + urlResult
						+ "\nresponse content: \n" + content.toString());
				parseHttpContent(content.toString(), mResponseContainer);
				code = 0;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			code = 9997;
		} catch (SocketException e) {
			e.printStackTrace();
			code = 9998;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			code = 9998;
		} catch (Exception e) {
			e.printStackTrace();
			code = 9999;
		} finally {
			if (conn != null) {
				try {
					InputStream instr = conn.getInputStream();
					if (instr != null) {
						instr.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return code;
	}

	/**
	 * Receives the whole body with line breaks removed and stores the outcome in the given
	 * container. Callers invoke it only after a 200, and any exception it throws makes them return
	 * 9999.
	 */
	public abstract void parseHttpContent(String content,
			WebService.ResponseContainer container);

	/**
	 * Returns an opened but unconnected connection; the request is sent when the caller asks for
	 * the response code. The session code is read for the header but shown as "<hidden>" in the
	 * log.
	 */
	private HttpURLConnection composeGetRequest(URL url) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "text/json");
			conn.setRequestProperty("xxsyversion",
					NetworkUtil.getVersion());
			conn.setRequestProperty("xxsysys", "Android");
			conn.setRequestProperty("xxsysite", "6");
			conn.setRequestProperty("xxsychannel",
					NetworkUtil.getChannel());
			conn.setRequestProperty("xxsysessioncode", UserSession
					.encodeSessionCode(AppManager.getContext()));
			conn.setRequestProperty("xxsyimei", NetworkUtil.getImei());
			conn.setRequestProperty("xxsyinvite", BookcityHelper.getInviteCode());
			conn.setRequestProperty("sharevisible", BookcityHelper.getShareVisibility());
			Logger.log(
					logger,
					"composeHttpPostRequest>>xxsyversion:"
							+	 NetworkUtil.getVersion() + "\n"
							+ ">>xxsysys:Android(6)" + "\n"
							+ ">>xxsychannel:" + NetworkUtil.getChannel() + "\n"
							+ ">>xxsysessioncode:<hidden>"
							+ "\n" 
							+ ">>xxsyimei:" + NetworkUtil.getImei()+"\n" 
							+ ">>xxsyinvite:" + BookcityHelper.getInviteCode());

			// Both timeouts are 25000 ms, that is 25 seconds each for connecting and for reading.
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
			return conn;
		} catch (Exception e) {
			// Rethrows unchanged so the caller's catch blocks can map the exception type to a
			// result code.
			throw e;
		}
	}
	
	/**
	 * Accepts every client chain without checks and reports no accepted issuers, but checks server
	 * chains against the platform default trust managers.
	 */
	private class TrustAllManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// validate against the platform's default trust store
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the platform's default trust store.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						((X509TrustManager) manager).checkServerTrusted(chain, authType);
						// Only the first X509TrustManager the factory returns is consulted; if it
						// throws, the CertificateException passes to the caller.
						return;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			// Reached only when the default factory offers no X509TrustManager at all.
			throw new CertificateException("No default X509TrustManager");
		}
	}

	private class TrustHostnameVerifier implements HostnameVerifier {
		// captured before this verifier is installed as the default
		private final HostnameVerifier defaultVerifier = HttpsURLConnection
				.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Returns whatever the captured default verifier decides for this hostname and
			// session.
			return defaultVerifier.verify(hostname, session);
		}
	}

	/**
	 * Builds a TLS context from TrustAllManager, installs it and a TrustHostnameVerifier as
	 * process-wide defaults, then opens the HTTPS POST, sets headers and timeouts, and writes the
	 * reflected form fields as a UTF-8 body.
	 */
	private HttpsURLConnection composeHttpsPostRequest(URL url,
			String data, WebService.BaseRequest form) throws Exception {
		HttpsURLConnection conn = null;
		try {

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllManager() },
					new SecureRandom());

			// These static setters affect every HttpsURLConnection opened afterwards in the
			// process, not just this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new TrustHostnameVerifier());
			
			
			// The cast holds only for an https URL; an http URL yields a plain HttpURLConnection
			// and a ClassCastException.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("xxsyversion",
					NetworkUtil.getVersion());
			conn.setRequestProperty("xxsysys", "Android");
			conn.setRequestProperty("xxsysite", "6");
			conn.setRequestProperty("xxsychannel",
					NetworkUtil.getChannel());
			conn.setRequestProperty("xxsysessioncode", UserSession
					.encodeSessionCode(AppManager.getContext()));
			conn.setRequestProperty("xxsyimei", NetworkUtil.getImei());
			conn.setRequestProperty("xxsyinvite", BookcityHelper.getInviteCode());
			conn.setRequestProperty("sharevisible", BookcityHelper.getShareVisibility());
			Logger.log(
					logger,
					"composeHttpPostRequest>>xxsyversion:"
							+	 NetworkUtil.getVersion() + "\n"
							+ ">>xxsysys:Android(6)" + "\n"
							+ ">>xxsychannel:" + NetworkUtil.getChannel() + "\n"
							+ ">>xxsysessioncode:<hidden>"
							+ "\n" 
							+ ">>xxsyimei:" + NetworkUtil.getImei()+"\n" 
							+ ">>xxsyinvite:" + BookcityHelper.getInviteCode());
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
			
			Field[] fields = form.getClass().getFields();
			StringBuffer params = new StringBuffer();
			for (Field field : fields) {
				params.append(field.getName() + "=" + field.get(form));
				Logger.log(logger, field.getName() + "=" + field.get(form) + "\n");
				params.append("&");
			}
			if (params.length() > 0) {
				params.deleteCharAt(params.length() - 1);
			}
			Logger.log(logger, "composePostRequest params:\n"
					+ params.toString());
			byte[] entity = params.toString().getBytes("UTF-8");
			// Writing the body connects the request, so all headers and timeouts must be set
			// before this line.
			conn.getOutputStream().write(entity);

			return conn;
		} catch (Exception e) {
			throw e;
		}
	}
	
	

	/**
	 * Same headers, timeouts and reflected form body as the HTTPS variant, with no TLS setup; here
	 * the logged header values are joined without line breaks.
	 */
	private HttpURLConnection composeHttpPostRequest(URL url,
			String data, WebService.BaseRequest form) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("xxsyversion",
					NetworkUtil.getVersion());
			conn.setRequestProperty("xxsysys", "Android");
			conn.setRequestProperty("xxsysite", "6");
			conn.setRequestProperty("xxsychannel",
					NetworkUtil.getChannel());
			conn.setRequestProperty("xxsysessioncode", UserSession
					.encodeSessionCode(AppManager.getContext()));
			conn.setRequestProperty("xxsyimei", NetworkUtil.getImei());
			conn.setRequestProperty("xxsyinvite", BookcityHelper.getInviteCode());
			conn.setRequestProperty("sharevisible", BookcityHelper.getShareVisibility());
			Logger.log(
					logger,
					"composeHttpPostRequest>>xxsyversion:"
							+	 NetworkUtil.getVersion()
							+ ">>xxsysys:Android(6)"
							+ ">>xxsychannel:" + NetworkUtil.getChannel()
							+ ">>xxsysessioncode:<hidden>"
							+ ">>xxsyimei:" + NetworkUtil.getImei()
							+ ">>xxsyinvite:" + BookcityHelper.getInviteCode());
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
			
			Field[] fields = form.getClass().getFields();
			StringBuffer params = new StringBuffer();
			for (Field field : fields) {
				params.append(field.getName() + "=" + field.get(form));
				Logger.log(logger, field.getName() + "=" + field.get(form) + "\n");
				params.append("&");
			}
			if (params.length() > 0) {
				params.deleteCharAt(params.length() - 1);
			}
			Logger.log(logger, "composePostRequest params:\n"
					+ params.toString());
			// Example: form fields id=5 and page=2 become the bytes of "id=5&page=2" in UTF-8.
			byte[] entity = params.toString().getBytes("UTF-8");
			conn.getOutputStream().write(entity);

			return conn;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sends the bytes of a file at the relative path "test" as an octet-stream POST body, adding
	 * an X-Token header when WebWrapper holds a token.
	 */
	private HttpURLConnection composePostUploadRequest(URL url, String data)
			throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST"); // Post方式
			conn.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
			conn.setRequestProperty("Charset", "UTF-8"); // 返回的结果编码
			conn.setRequestProperty("Content-Type", "application/octet-stream"); // 请求的数据的类型
			// The header is added only when a token exists; the getter is called again to read the
			// value.
			if (WebWrapper.getToken() != null) {
				conn.addRequestProperty("X-Token",
						WebWrapper.getToken());
			}
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
			// Obtaining the output stream connects, so the headers above must be set before this
			// point.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			FileInputStream fis = null;
			try {
			fis = new FileInputStream("test");
			/** 设置每次写入1024bytes */
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			// Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte file is
			// written as 1024, 1024 and 452 bytes.
			int length = -1;
			/** 从文件读取数据至缓冲区 */
			while ((length = fis.read(buffer)) != -1) {
				/** 将资料写入DataOutputStream中 */
				dos.write(buffer, 0, length);
			}
			dos.flush();
			} finally {
				// The file stream and then the output stream are closed even when reading or
				// writing fails, and that failure then propagates to httpPostUpload.
				if (fis != null) {
					fis.close();
				}
				dos.close();
			}
			return conn;
		} catch (Exception e) {
			throw e;
		}
	}
}
