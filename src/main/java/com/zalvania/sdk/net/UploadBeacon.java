/*
 * Buffers beacon sightings in a local database and batch-uploads them as JSON. insert writes one
 * row per beacon, holding a compressed history of rounded distances. Only on Wi-Fi, it then calls
 * submit once some beacon's sighting span reaches 30 minutes or the batch's distance strings total
 * 512 KiB. submit posts every stored row and deletes them all when the response carries code 200.
 * On failure it records the time, and insert waits 30 minutes before retrying. Both methods are
 * synchronized on the instance and share isSubmitSuccess, sumFailTime and isSubmiting between
 * calls.
 */
package com.zalvania.sdk.net;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.db.BRTScanRecode;
import com.zalvania.sdk.db.DBHelper;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.Util;
import com.zalvania.sdk.utils.UtilNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class UploadBeacon {
	private DBHelper helper;
	/**
	 * Thirty minutes in milliseconds, used both as the sighting span that triggers an upload and
	 * as the wait after a failed upload.
	 */
	private final long SUBMIT_TIME = 30 * 60 * 1000;
	private final long SUBMIT_LENGTH = 1024 * 1024L;
	private Context mContext;
	/**
	 * Starts true so the first qualifying insert submits without waiting; any failed submit sets
	 * it false.
	 */
	private boolean isSubmitSuccess = true;
	private String deviceID = null;
	private String deviceInfo;
	/**
	 * Time in milliseconds of the last failed submit, compared against SUBMIT_TIME before a retry.
	 */
	private long sumFailTime = 0;
	private boolean isSubmiting = false;

	public String getDeviceID() {
		return deviceID;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public UploadBeacon(Context context) {
		this.mContext = context;
		helper = new DBHelper(context, "DB_ZALVANIA", null, 2);
		deviceID = Util.getDeviceId(context);
		deviceInfo = getTelInfo();
	}

	/**
	 * Builds a comma-separated string: Android, API level, release, brand and model, then app
	 * label, version code and version name. If the package lookup fails, only the first five
	 * fields appear, ending in a comma.
	 */
	private String getTelInfo() {
		StringBuffer sb = new StringBuffer();
		String sdk = Build.VERSION.SDK; // SDK版本 API LEVEL。e.g"3"
		String release = Build.VERSION.RELEASE; // Android版本。e.g “1.5”
		String mtyb = Build.BRAND;// 品牌
		String mtype = Build.MODEL; // 手机型号

		sb.append("Android" + ",");
		sb.append(sdk + ",");
		sb.append(release + ",");
		sb.append(mtyb + ",");
		sb.append(mtype + ",");

		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo pi = null;
		PackageInfo packageInfo = null;
		try {
			pi = pm.getApplicationInfo(mContext.getPackageName(), 0);
			packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null) {
			String name = (String) pm.getApplicationLabel(pi);
			int currentVersionCode = packageInfo.versionCode;
			String currentVersionName = packageInfo.versionName;
			sb.append(name + ",");
			sb.append(currentVersionCode + ",");
			sb.append(currentVersionName);
		}
		L.d(sb.toString());
		return sb.toString();
	}

	public synchronized void insert(List<ZalvaNia> beaconList) {

		L.d("insert:"+Thread.currentThread().getName());
		
		
		// sumTime becomes nonzero once any beacon in this batch has a span of at least 30 minutes;
		// sumLength adds the byte length of every row's distance history.
		long sumTime = 0;
		int sumLength = 0;// distances的累计
		for (ZalvaNia beacon : beaconList) {
			String _etime = Util.getTimeNow();
			String _distances = helper.queryDistances(beacon.getMacAddress());
			// 通过查询，若没有记录，返回的是null，所以下面赋值时要做判断
			String _stime = helper.queryStime(beacon.getMacAddress());
			// With no earlier start time the sighting starts now, so _utime comes out as 0.
			if (TextUtils.isEmpty(_stime) || "".equals(_stime)) {
				_stime = _etime;
			}
			// Span in milliseconds from the first stored start time of this MAC address to now.
			long _utime = Util.timeStrToMillionSeconds(_etime) - Util.timeStrToMillionSeconds(_stime);

			String distance = String.format(Locale.US, "%.2f", Utils.computeAccuracy(beacon));
			// String.format prints NaN for a NaN accuracy, so a beacon without a computable
			// distance is skipped and gets no row.
			if ("NaN".equals(distance)) {
				continue;
			}
			// The history is a comma-terminated list in which repeats of the last value are
			// run-length encoded as value*count. Example: given 1.20,3.40, then tempdis is
			// 1.20,3.40, temp is 3.40 and fortemp is 1.20,.
			String tempdis = _distances;
			if (tempdis.endsWith(",")) {
				tempdis = tempdis.substring(0, tempdis.length() - 1);
			}
			String temp = tempdis.substring(tempdis.lastIndexOf(",") + 1, tempdis.length());
			String fortemp = tempdis.substring(0, tempdis.lastIndexOf(",") + 1);

			// A last entry that starts with distance but is longer already carries a *count, which
			// is parsed and incremented: 3.40*2 becomes 3.40*3. An exact match gains *2, and any
			// other value is appended, so 5.00 gives 1.20,3.40,5.00,.
			if (temp != null && temp.length() > distance.length() && temp.startsWith(distance)) {
				String num = temp.substring(temp.indexOf("*") + 1, temp.length());
				String fornum = temp.substring(0, temp.lastIndexOf("*") + 1);
				int value = Integer.parseInt(num);
				value++;
				_distances = fortemp + fornum + value + ",";
			} else if (distance.equals(temp)) {
				_distances = fortemp + temp + "*2" + ",";
			} else {
				_distances = _distances + distance + ",";
			}
			ContentValues values = new ContentValues();
			values.put("macaddr", beacon.getMacAddress());
			values.put("distances", _distances);
			values.put("etime", _etime);
			values.put("stime", _stime);
			values.put("utime", String.valueOf(_utime));
			values.put("temperature", String.valueOf(beacon.getTemperature()));
			// Battery readings above 100 are stored as 100.
			values.put("electricity", String.valueOf(beacon.getBattery() > 100 ? 100 : beacon.getBattery()));
			values.put("hardwareType", beacon.getHardwareType());
			helper.insert(values);
			sumLength += (_distances.getBytes()).length;
			if (_utime >= SUBMIT_TIME) {
				sumTime = _utime;
			}
		}

		// Rows are saved on any network, but uploads start only on Wi-Fi.
		if (!UtilNet.getNetworkStatusWIFI(mContext)) {
			return;
		}
		// After a failure, a retry needs the same size or time trigger plus 30 minutes since
		// sumFailTime.
		if (!isSubmitSuccess) {
			long now = System.currentTimeMillis();
			if (!isSubmiting && (now - sumFailTime) > SUBMIT_TIME && (sumTime >= SUBMIT_TIME || sumLength >= 512 * 1024L)) {
				L.i("batchInsert resubmit");
				List<BRTScanRecode> list = helper.queryAll();
				submit(list);
			}
		} else if (isSubmitSuccess && !isSubmiting && (sumTime >= SUBMIT_TIME || sumLength >= 512 * 1024L)) {
			L.i("batchInsert submit");
			List<BRTScanRecode> list = helper.queryAll();
			submit(list);
		}
	}

	public synchronized void submit(List<BRTScanRecode> recodeList) {
		// Without a device id nothing is sent, and the rows stay in the database.
		if (TextUtils.isEmpty(deviceID)) {
			return;
		}
		if (recodeList == null || recodeList.size() <= 0) {
			return;
		}
		// Stays true for the whole blocking HTTP call and is cleared in the finally block; the
		// early returns above leave it unchanged.
		isSubmiting = true;
		BRTHttpRequest request = new BRTHttpRequest(mContext);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("deviceID", deviceID));
		JSONArray array = new JSONArray();

		for (BRTScanRecode c : recodeList) {
			String distances = c.getDistances();
			if (!TextUtils.isEmpty(distances)) {
				// Drops the trailing comma of the stored history.
				distances = distances.substring(0, distances.length() - 1);
			}
			JSONObject object = new JSONObject();
			try {
				// MAC addresses go out without colons and in lower case, e.g. AA:BB:CC:DD:EE:FF
				// becomes aabbccddeeff.
				object.put("macAddr", c.getMacAddr().replaceAll(":", "").toLowerCase());
				object.put("startTime", c.getStartTime());
				object.put("endTime", c.getEndTime());
				object.put("useTime", c.getUseTime());
				object.put("distances", distances);
				object.put("temperature", c.getTemperature());
				object.put("electricity", c.getElectricity());
				object.put("hardwareType", c.getHardwareType());
				object.put("sdkPlatform", "2");
				object.put("sdkVersion", "v4.0.1");
				object.put("lng", "0");
				object.put("lat", "0");
				object.put("addr", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(object);
		}
		// Named list so that requestHttpPost embeds it as a JSON array beside deviceID.
		list.add(new BasicNameValuePair("list", array.toString()));
		String result = request.requestHttpPost("https://sdk.analytics.example/rest/analyse/batchInsert", list);
		try {
			if (result != null) {
				// Only a JSON body whose code field is 200 counts as success and deletes the
				// stored rows. Any other code, a null result or unparsable JSON marks failure and
				// stamps sumFailTime.
				if (!TextUtils.isEmpty(result) && new JSONObject(result).getInt("code") == 200) {
					boolean len = helper.delete();
					L.i("batchInsert successful,batchInsert delete data:" + len);
					isSubmitSuccess = true;
				} else {
					isSubmitSuccess = false;
					sumFailTime = System.currentTimeMillis();
					L.w("batchInsert failed:" + result);
				}
			} else {
				isSubmitSuccess = false;
				sumFailTime = System.currentTimeMillis();
				L.w("batchInsert result is null.");
			}

		} catch (JSONException e) {
			isSubmitSuccess = false;
			sumFailTime = System.currentTimeMillis();
			L.w("batchInsert exception." + e.getMessage());
			e.printStackTrace();
		} finally {
			isSubmiting = false;
		}
	}
}
