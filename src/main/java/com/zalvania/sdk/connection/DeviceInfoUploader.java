/*
 * Runnable that posts a snapshot of the connected beacon to a reporting endpoint as form fields
 * and logs the outcome. The snapshot holds the decoded settings, the app key and the saved
 * location and address. Everything is read from the shared ZalvaNiaConnection when run executes.
 * The characteristic cache therefore needs to hold the read values by then, or the getters fall
 * back to 0 or null.
 */
package com.zalvania.sdk.connection;

import android.text.TextUtils;

import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfoUploader
  implements Runnable
{
  final ZalvaNiaConnection connection;

  DeviceInfoUploader(ZalvaNiaConnection connection)
  {
    this.connection = connection;
  }

  public final void run()
  {
    BRTHttpRequest client = new BRTHttpRequest(this.connection.context);
    List<NameValuePair> params = new ArrayList<>();
    // The device id is the Bluetooth address with the colons removed and lowercased, so
    // AA:BB:CC:DD:EE:FF becomes aabbccddeeff.
    params.add(new BasicNameValuePair("id", this.connection.bluetoothDevice.getAddress().replaceAll(":", "").toLowerCase()));
    params.add(new BasicNameValuePair("appkey", this.connection.appKey));
    params.add(new BasicNameValuePair("name", this.connection.characteristicCache.getName()));
    params.add(new BasicNameValuePair("uuid", this.connection.characteristicCache.getUuid()));
    // The boxed getters pass through String.valueOf, giving text such as "300", or "-256" for a
    // missing measured power.
    params.add(new BasicNameValuePair("major", String.valueOf(this.connection.characteristicCache.getMajor())));
    params.add(new BasicNameValuePair("minor", String.valueOf(this.connection.characteristicCache.getMinor())));
    params.add(new BasicNameValuePair("measuredPower", String.valueOf(this.connection.characteristicCache.getMeasuredPower())));
    params.add(new BasicNameValuePair("intervalMillis", String.valueOf(this.connection.characteristicCache.getIntervalMillis())));
    params.add(new BasicNameValuePair("tx", String.valueOf(this.connection.characteristicCache.getTxPower())));
    params.add(new BasicNameValuePair("led", String.valueOf(this.connection.characteristicCache.getLed())));
    params.add(new BasicNameValuePair("pattern", String.valueOf(this.connection.characteristicCache.getPattern())));
    params.add(new BasicNameValuePair("temperature", String.valueOf(this.connection.characteristicCache.getTemperature())));
    params.add(new BasicNameValuePair("electricity", String.valueOf(this.connection.characteristicCache.getElectricity())));
    // Location falls back to "0" and the address to an empty string when nothing was saved.
    params.add(new BasicNameValuePair("lng", this.connection.locationPrefs.getString("lon", "0")));
    params.add(new BasicNameValuePair("lat", this.connection.locationPrefs.getString("lat", "0")));
    params.add(new BasicNameValuePair("addr", this.connection.addressPrefs.getString("ADDRESS", "")));
    params.add(new BasicNameValuePair("hardwareType", String.valueOf(this.connection.characteristicCache.getHardwareType())));
    params.add(new BasicNameValuePair("firmwareNum", String.valueOf(this.connection.characteristicCache.getFirmwareNum())));
    String result = client.requestPost("http://sdk.vendor.example:8183/rest/analyse/insertDeviceInfo", params);
    try
    {
      // Success needs a non-empty body whose JSON has code 200, and any other reply is logged as a
      // failure. A body that is not JSON, or that lacks an integer code, throws JSONException and
      // lands in the catch.
      if ((result != null) && (!TextUtils.isEmpty(result)) && (200 == new JSONObject(result).getInt("code")))
      {
        L.i("insertDeviceInfo successful");
        return;
      }
      L.i("insertDeviceInfo failed " + result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}
