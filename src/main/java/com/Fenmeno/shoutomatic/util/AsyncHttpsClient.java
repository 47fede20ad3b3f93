/*
 * Extends the library's AsyncHttpClient so that each overridden GET, POST and DELETE variant calls
 * initSSL and logs before and after delegating to the superclass. initSSL installs the library's
 * default SSL socket factory with browser-compatible hostname checking, but only when
 * overrideSocket is true. overrideSocket starts false and nothing in this class sets it, so by
 * default initSSL only writes its two log lines. The library sends requests asynchronously, so the
 * finish log follows the hand-off of the request. Results arrive later through the responseHandler
 * callbacks.
 */
package com.Fenmeno.shoutomatic.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class AsyncHttpsClient extends AsyncHttpClient {

	public interface OnTaskCompleted{
         void onTaskCompleted();
    }
	private String TAG = "ShoutOmatic AsyncHttpClient";
	/**
	 * Gates the socket factory replacement in initSSL; while it stays false, every request uses
	 * whatever factory the client already has.
	 */
	private Boolean overrideSocket = false;
	
	public void initSSL() {
		
		Utilities.debug("e", TAG, "Setting SSL");
		if (overrideSocket) {
			SSLSocketFactory sslSocketFactory;
			
		    X509HostnameVerifier hostName = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		    
		    sslSocketFactory = SSLSocketFactory.getSocketFactory();
	        sslSocketFactory.setHostnameVerifier(hostName);
	        
			// This runs again on every request made through the overrides below, so the setting is
			// reapplied each time rather than once at construction.
			setSSLSocketFactory(sslSocketFactory);
		}
		Utilities.debug("e", TAG, "SSL Set!");
	}
	
	/**
	 * Each override below follows the same order: initSSL, a start log, the superclass call and a
	 * finish log. A new request variant needs the same wrapper to get the socket setup before the
	 * request is queued.
	 */
	@Override
	public void delete(Context context, String url,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient DELETE request...");
		// The superclass queues the request and returns at once. The finish log therefore marks
		// submission, and the response reaches responseHandler later.
		super.delete(context, url, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient DELETE!");
	}

	@Override
	public void delete(String url, AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient DELETE request...");
		super.delete(url, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient DELETE!");
	}

	@Override
	public void delete(Context context, String url, Header[] headers,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient DELETE request...");
		super.delete(context, url, headers, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient DELETE!");
	}

	@Override
	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient GET request...");
		super.get(url, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient GET!");
	}

	@Override
	public void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient GET request...");
		super.get(url, params, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient GET!");
	}

	@Override
	public void get(Context context, String url,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient GET request...");
		super.get(context, url, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient GET!");
	}

	@Override
	public void get(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient GET request...");
		super.get(context, url, params, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient GET!");
	}

	@Override
	public void get(Context context, String url, Header[] headers,
			RequestParams params, AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient GET request...");
		super.get(context, url, headers, params, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient GET!");
	}

	@Override
	public void post(String url, AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient POST request...");
		super.post(url, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient POST!");
	}

	@Override
	public void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient POST request...");
		super.post(url, params, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient POST!");
	}

	@Override
	public void post(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient POST request...");
		super.post(context, url, params, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient POST!");
	}

	@Override
	public void post(Context context, String url, Header[] headers,
			RequestParams params, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		initSSL();
		Utilities.debug("e", TAG, "Starting AsyncHttpsClient POST request...");
		super.post(context, url, headers, params, contentType, responseHandler);
		Utilities.debug("e", TAG, "Finished AsyncHttpsClient POST!");
	}

}
