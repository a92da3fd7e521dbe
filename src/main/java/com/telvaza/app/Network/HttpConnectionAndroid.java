/*
 * Wraps a single HttpDownloader, kept in a static field, behind static null-checked calls.
 * initializeTask creates the downloader and replaces any earlier one. finalizeTask clears its
 * buffer and drops it. Outside that window, every other method does nothing and returns false, -1,
 * null or an empty string. The static field is the only shared state, so a request's setup calls,
 * connect and result getters all act on the same downloader, and only one request can be driven
 * through this class at a time.
 */
package com.telvaza.app.Network;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;

public class HttpConnectionAndroid {
	/**
	 * Null until initializeTask and again after finalizeTask; each method checks it before
	 * delegating.
	 */
	private static HttpDownloader connection;

	public static boolean addCookieHeaderField(String sURL) {
		if (connection == null) {
			return false;
		}
		// Cookies come from the WebView cookie store for this URL; when none are stored, no header
		// is set and false is returned.
		String cookie = CookieManager.getInstance().getCookie(sURL);
		if (cookie == null) {
			return false;
		}
		return connection.setHeader("Cookie", cookie);
	}

	public static boolean addHeaderField(String key, String value) {
		return connection != null ? connection.setHeader(key, value) : false;
	}

	public static void cancel() {
		if (connection != null) {
			connection.cancel();
		}
	}

	public static void connect(boolean allowRedirect, int maxSize, int fallbackLength) {
		if (connection != null) {
			// setFollowRedirects is a static, process-wide flag for later HttpURLConnection
			// instances; the same flag is also passed to download.
			HttpURLConnection.setFollowRedirects(allowRedirect);
			connection.setMaxSize(maxSize);
			connection.setFallbackLength(fallbackLength);
			connection.download(allowRedirect);
		}
	}

	public static void finalizeTask() {
		if (connection != null) {
			connection.clearBuffer();
			connection = null;
		}
	}

	public static String getContentEncoding() {
		// A missing value becomes an empty string, never null, so callers can use the result
		// directly.
		String encoding = "";

		if(connection != null){
			String encode = connection.getContentEncoding();
			if(encode != null){
				encoding = encode;
			}
		}
		return encoding;
	}

	public static int getContentSize() {
		return connection != null ? connection.getContentLength() : -1;
	}

	public static String getContentType() {

		String contentType = "";

		if(connection != null){
			String type = connection.getContentType();
			if(type != null){
				contentType = type;
			}
		}

		return contentType;
	}

	public static int getDownloadSize() {
		return connection != null ? connection.getBytesDownloaded() : -1;
	}

	public static String getRedirectUrl() {

		String redirectUrl = "";

		if(connection != null){
			String rdurl = connection.getRedirectUrl();
			if(rdurl != null){
				redirectUrl = rdurl;
			}
		}

		return redirectUrl;
	}

	public static byte[] getResponseData() {
		return connection != null ? connection.getData() : null;
	}

	public static int getStatusCode() {
		return connection != null ? connection.getResponseCode() : -1;
	}

	public static void initializeTask() {
		// Redirect following is switched off for every new task until connect sets it again.
		HttpURLConnection.setFollowRedirects(false);
		connection = new HttpDownloader();
	}

	public static boolean isConnection() {
		return connection != null ? connection.isRunning() : false;
	}

	public static boolean isRedirectResponse() {
		return connection != null ? connection.isRedirected() : false;
	}

	public static boolean isSuccess() {
		return connection != null ? connection.isComplete() : false;
	}

	public static boolean requestUrl(String sUrl, float fTimeout, int nRequestType) {
		return connection != null ? connection.open(sUrl, fTimeout, nRequestType) : false;
	}

	public static void responseBufferClear() {
		if (connection != null) {
			connection.clearBuffer();
		}
	}

	public static void setFileSave(String sFilePath, boolean bErrorThrough) {
		if (connection != null) {
			connection.setFilePath(sFilePath, bErrorThrough);
		}
	}

	public static boolean setPostData(byte[] postData) {
		return connection != null ? connection.writeBody(postData) : false;
	}

	public static void setReciveReadSize(int bufSize) {
		if (connection != null) {
			connection.setBufferSize(bufSize);
		}
	}

	public static void setTimeout(float timeout) {
		if(connection != null){
			connection.setTimeout(timeout);
		}
	}

	public static void setUseCache(boolean cache) {
		if (connection != null) {
			connection.setUseCaches(cache);
		}
	}
}
