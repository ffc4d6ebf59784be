/*
 * Sends HTTP requests with Apache HttpClient and returns the response body as a UTF-8 string, or
 * null when there is no network, the status is not 200, or any step fails. Each call builds a
 * fresh client and shuts its connection manager down before returning. The POST path turns the
 * name/value pairs into one JSON object body. The GET path appends the pairs URL-encoded to the
 * address.
 */
package com.zalvania.sdk.net;

import android.content.Context;

import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.UtilNet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BRTHttpRequest {

	private Context context;
	public BRTHttpRequest(Context context){
		this.context=context;
	}
	/**
	 * 设置Client
	 */
	private HttpClient getHttpClient() {
		HttpClient httpClient = null;
		HttpParams httpParams = new BasicHttpParams();
		// Both timeouts are in milliseconds, so a stalled connect or read gives up after 15
		// seconds and the caller ends up with null.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}
	
	public String requestHttpPost(String url, List<NameValuePair> params) {
		
		// The connectivity check comes first, so an offline call returns null without building a
		// client.
		if (! UtilNet.isNetworkConnected(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}
		StringEntity se = null;
		if (params != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				// Each pair becomes a string field of one JSON object, except a pair named list,
				// whose value is parsed as JSON array text and embedded as an array; a later pair
				// with the same name replaces an earlier one.
				for (NameValuePair nameValuePair : params) {
					String name = nameValuePair.getName();
					String value = nameValuePair.getValue();
					if ("list".equals(name)) {
						JSONArray array = new JSONArray(value);
						jsonObject.put(name, array);
					} else {
						jsonObject.put(name, value);
					}
				}
				
				String entity = jsonObject.toString();
				se = new StringEntity(entity, HTTP.UTF_8);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpClient httpClient = getHttpClient();
		if (null == httpClient) {
			return null;
		}
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/json");
		post.setEntity(se);
		try {
			HttpResponse response = httpClient.execute(post);
			if (null != response
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = null;
				byte[] bytes = null;
				try {
					// If reading the body fails, bytes stays null, so the String constructor below
					// throws and the catch returns null.
					bytes = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					result = new String(bytes, "UTF-8");
					L.d(result);
					return result;
				} catch (Exception e) {
					// When decoding fails, the caller gets null.
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed execute also returns null, so a non-null result is a response body.
			return null;
		} finally {
			// Runs on every exit path, including the early returns inside the try, so the per-call
			// client's connections are always released.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	public String requestGet(String url, List<NameValuePair> params) {
		if (! UtilNet.isNetworkConnected(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}
		if (params != null) {
			// The encoded query, such as a=1&b=2, is appended as is with no ? inserted, so url
			// must already end where the query belongs.
			url = url + URLEncodedUtils.format(params, HTTP.UTF_8);
		}
		HttpClient httpClient = getHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			if (null != response
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = null;
				byte[] bytes = null;
				try {
					bytes = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A decoding failure here falls through to the final return null.
				try {
					result = new String(bytes, "UTF-8");
					return result;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
