/*
 * Blocking HTTP helpers on the Apache HttpClient: a POST that sends name/value pairs as a JSON
 * body, and a GET that sends them as a query string. Each call builds its own client with
 * 15-second connect and read timeouts and shuts its connection manager down in finally. Both
 * return the body decoded as UTF-8 only for status 200. Any other status, a transport error or an
 * unreadable body gives null.
 */
package com.zalvania.sdk.net;

import com.zalvania.sdk.utils.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BRTHttpRequestV2 {

    /**
     * A new client is created on every call with 15000 ms connect and socket timeouts, so no
     * connection is reused between requests.
     */
    private HttpClient getHttpClient() {
        DefaultHttpClient httpClient = null;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
        httpClient = new DefaultHttpClient(httpParameters);
        return httpClient;
    }

    /**
     * 网络请求：以 JSON 形式 POST 参数，返回响应内容
     *
     * @param url
     * @param nameValuePairs
     * @return
     */
    public String requestHttpPost(String url, List<NameValuePair> nameValuePairs) {
        StringEntity strEntity = null;
        try {
            // Each pair becomes a JSON string member, except a pair named "list", whose value is
            // parsed as JSON array text. For example, list="[1,2]" plus id="7" gives
            // {"list":[1,2],"id":"7"}. A repeated name keeps the later value.
            if (nameValuePairs != null) {
                JSONObject jsonObject = new JSONObject();
                for (NameValuePair nvp : nameValuePairs) {
                    String name = nvp.getName();
                    String value = nvp.getValue();
                    if("list".equals(name)){
                        JSONArray ja = new JSONArray(value);
                        jsonObject.put(name, ja);
                    } else {
                        jsonObject.put(name, value);
                    }
                }
                String jsonString = jsonObject.toString();
                strEntity = new StringEntity(jsonString, "utf-8");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpClient httpClient = getHttpClient();
        if (null == httpClient) {
            return null;
        }
        HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(strEntity);

        try {
            HttpResponse response = httpClient.execute(httpPost);
            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            byte[] bytes = null;
            String content = null;
            try {
                bytes = EntityUtils.toByteArray(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // If reading the body failed, bytes is null and this constructor throws, so null is
                // returned instead of content.
                content = new String(bytes, "UTF-8");
                L.d(content);
                return content;
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Transport failures return null too, so a non-null result is a response body.
            return null;
        } finally {
            // Runs on every path, including the early returns, so the client cannot be used after
            // this method returns.
            httpClient.getConnectionManager().shutdown();
        }
    }


    public String requestGet(final String url, List<NameValuePair> nameValuePairs) {
        String urlStr = url;
        if (nameValuePairs != null) {
            // The encoded pairs are appended with no separator, so the url must already end in "?"
            // or "&". For example, "...?" with a=1 and b=2 gives "...?a=1&b=2".
            urlStr += URLEncodedUtils.format(nameValuePairs, "UTF-8");
        }

        HttpClient httpClient = getHttpClient();
        HttpGet httpGet = new HttpGet(urlStr);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                return null;
            }

            byte[] bytes = null;
            String content = null;
            try {
                bytes = EntityUtils.toByteArray(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                content = new String(bytes, "UTF-8");
                return content;
            } catch (Exception ee) {
                // no readable body: fall through to null
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Reached after a non-caught path: a transport exception or a body that could not be read
        // or decoded.
        return null;
    }
}
