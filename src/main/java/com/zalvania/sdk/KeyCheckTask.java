/*
 * Checks a key against a remote endpoint from a Runnable. It posts the key, a device id and a
 * device description, then reports the outcome to ZalvaNiaManager.handler as a Message whose what
 * is 1 or 2 and whose obj is a text.
 */
package com.zalvania.sdk;

import android.content.Context;

import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.TxPowerConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class KeyCheckTask implements Runnable {
    private final Context context;
    private final String key;
    
    KeyCheckTask(final Context context, final String key) {
        this.context = context;
        this.key = key;
    }
    
    public final void run() {
        BRTHttpRequest httpPost = new BRTHttpRequest(this.context.getApplicationContext());
        List<NameValuePair> params = new ArrayList<>();
        ZalvaNiaManager.saveAddress(this.context, httpPost);
        params.add(new BasicNameValuePair("key", this.key));
        params.add(new BasicNameValuePair("udid",TxPowerConverter.getUdid(ZalvaNiaManager.applicationcontext)));
        params.add(new BasicNameValuePair("remark",ZalvaNiaManager.buildDeviceInfo()));
        String host = "http://sdk.vendor.example:8183/rest/analyse/checkKey";
        // A null result is reported below as a failed request, with what 1, the same code used for
        // success.
        String result = httpPost.requestPost(host, params);
        
        try {
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                                
                int code = 0;
                // A missing or null code leaves 0, which takes the non-200 branch.
                if(!jsonObject.isNull("code"))
                code = jsonObject.getInt("code");
                L.i(new StringBuilder("checkKey:Code ").append(code).toString());
                if(200 == code){
                    ZalvaNiaManager.handler.sendMessage(ZalvaNiaManager.handler.obtainMessage(1, "checkKey:Code 200"));
                }else {
                    // Any code other than 200 sends what 2 with the server's title. If title is
                    // absent, getString throws and the JSONException catch below swallows it, so
                    // no message is sent.
                    ZalvaNiaManager.handler.sendMessage(ZalvaNiaManager.handler.obtainMessage(2, jsonObject.getString("title")));
                }                
            } else {
                ZalvaNiaManager.handler.sendMessage(ZalvaNiaManager.handler.obtainMessage(1, "checkKey:The request failed")); 
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
