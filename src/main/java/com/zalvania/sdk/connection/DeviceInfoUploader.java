package com.zalvania.sdk.connection;

import android.text.TextUtils;

import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfoUploader
  implements Runnable
{
  final ZalvaNiaConnection connection;

  DeviceInfoUploader(ZalvaNiaConnection paramZalvaNiaConnection)
  {
    this.connection = paramZalvaNiaConnection;
  }

  public final void run()
  {
    BRTHttpRequest localHttpPostClient = new BRTHttpRequest(this.connection.context);
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(new BasicNameValuePair("id", this.connection.bluetoothDevice.getAddress().replaceAll(":", "").toLowerCase()));
    localArrayList.add(new BasicNameValuePair("appkey", this.connection.appKey));
    localArrayList.add(new BasicNameValuePair("name", this.connection.characteristicCache.getName()));
    localArrayList.add(new BasicNameValuePair("uuid", this.connection.characteristicCache.getUuid()));
    localArrayList.add(new BasicNameValuePair("major", String.valueOf(this.connection.characteristicCache.getMajor())));
    localArrayList.add(new BasicNameValuePair("minor", String.valueOf(this.connection.characteristicCache.getMinor())));
    localArrayList.add(new BasicNameValuePair("measuredPower", String.valueOf(this.connection.characteristicCache.getMeasuredPower())));
    localArrayList.add(new BasicNameValuePair("intervalMillis", String.valueOf(this.connection.characteristicCache.getIntervalMillis())));
    localArrayList.add(new BasicNameValuePair("tx", String.valueOf(this.connection.characteristicCache.getTxPower())));
    localArrayList.add(new BasicNameValuePair("led", String.valueOf(this.connection.characteristicCache.getLed())));
    localArrayList.add(new BasicNameValuePair("pattern", String.valueOf(this.connection.characteristicCache.getPattern())));
    localArrayList.add(new BasicNameValuePair("temperature", String.valueOf(this.connection.characteristicCache.getTemperature())));
    localArrayList.add(new BasicNameValuePair("electricity", String.valueOf(this.connection.characteristicCache.getElectricity())));
    localArrayList.add(new BasicNameValuePair("lng", this.connection.locationPrefs.getString("lon", "0")));
    localArrayList.add(new BasicNameValuePair("lat", this.connection.locationPrefs.getString("lat", "0")));
    localArrayList.add(new BasicNameValuePair("addr", this.connection.addressPrefs.getString("ADDRESS", "")));
    localArrayList.add(new BasicNameValuePair("hardwareType", String.valueOf(this.connection.characteristicCache.getHardwareType())));
    localArrayList.add(new BasicNameValuePair("firmwareNum", String.valueOf(this.connection.characteristicCache.getFirmwareNum())));
    String str = localHttpPostClient.requestPost("http://sdk.vendor.example:8183/rest/analyse/insertDeviceInfo", localArrayList);
    try
    {
      if ((str != null) && (!TextUtils.isEmpty(str)) && (200 == new JSONObject(str).getInt("code")))
      {
        L.i("insertDeviceInfo successful");
        return;
      }
      L.i("insertDeviceInfo failed " + str);
      return;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }
}
