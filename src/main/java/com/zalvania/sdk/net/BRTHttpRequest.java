/*
 * Sends blocking POST and GET requests through Apache HttpClient and returns the response body as
 * text. Each call first checks connectivity. It then builds a fresh client with 15-second timeouts
 * and shuts down that client's connection manager in finally. POST sends its parameters as one
 * JSON object, and GET appends them to the URI as a query string. Both return null when there is
 * no network or an exception occurs. POST returns the status code as text on a non-200 reply,
 * while GET returns null.
 */
package com.zalvania.sdk.net;

import android.content.Context;

import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.TimeUtils;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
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

/**
 * 
 * http请求
 * 
 */
public class BRTHttpRequest {

	/**
	 * Used only for the network availability check.
	 */
	private Context context;

	public BRTHttpRequest(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * httpclient 创建
	 * 
	 * @return HttpClient
	 */
	private HttpClient getHttpClient() {
		// A new client is built per request because each request shuts its client down afterwards.
		HttpClient httpClient = null;
		HttpParams httpParams = new BasicHttpParams();
		/*
		 * 设置客户端连接时限
		 */
		HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
		/*
		 * 设置请求数据时限
		 */
		HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
		httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	/**
	 * 向服务器提交数据
	 * 
	 * @param uri
	 *            提交请求的地址
	 * @param params
	 *            提交的数据
	 * @return 服务器返回的数据
	 */
	public String requestPost(String uri, List<NameValuePair> params) {
		// Returns before any connection is made, so callers see the same null as for a failed
		// request.
		if (!TimeUtils.isNetworkAvailable(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}
		// Stays null when params is null or JSON conversion fails, and the POST is then sent with
		// no body.
		StringEntity se = null;
		if (null != params) {
			try {
				JSONObject jsonObject = new JSONObject();
				String nameString;
				String valueString;
				// Parameters are flattened into one JSON object, and a repeated name overwrites
				// the earlier value. For example, ("key","abc") and ("list","[1,2]") give
				// {"key":"abc","list":[1,2]}.
				for (NameValuePair nameValuePair : params) {
					nameString = nameValuePair.getName();
					valueString = nameValuePair.getValue();
					// "list" 字段按 JSON 数组提交
					if ("list".equals(nameString)) {
						// The "list" value must be JSON array text. Otherwise a JSONException is
						// caught and no body is sent.
						JSONArray jsonArray = new JSONArray(valueString);
						jsonObject.put(nameString, jsonArray);
					} else
						jsonObject.put(nameString, valueString);
				}
				String jsonString = jsonObject.toString();
				se = new StringEntity(jsonString, "utf-8");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		HttpClient httpClient = getHttpClient();
		HttpPost httpRequest = new HttpPost(uri);
		// 添加请求头，提交JSON
		httpRequest.addHeader("Content-Type", "application/json");
		// 添加提交的数据
		httpRequest.setEntity(se);
		String strResult = null;
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			// 请求和响应都成功了
			if (null != response
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] data = null;
				try {
					data = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					strResult = new String(data, HTTP.UTF_8);
				} catch (Exception e) {
					return null;
				}
			} else {
				// A non-200 status comes back as decimal text such as "404", which callers must
				// tell apart from a real body.
				return String.valueOf(response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on the early returns as well, so the connections are released on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return strResult;
	}

	/**
	 * 获取服务器数据
	 */
	public String requestGet(String uri, List<NameValuePair> params) {
		if (!TimeUtils.isNetworkAvailable(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}
		if (null != params) {
			uri = uri + URLEncodedUtils.format(params, HTTP.UTF_8);
		}
		HttpClient httpClient = getHttpClient();
		HttpGet httpRequest = new HttpGet(uri);
		String strResult = null;
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			// 请求和响应都成功了
			if (null != response
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] data = null;
				try {
					data = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					strResult = new String(data, HTTP.UTF_8);
				} catch (Exception e) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return strResult;
	}

}
