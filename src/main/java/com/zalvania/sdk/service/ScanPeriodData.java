/*
 * Immutable pair of scan duration and pause between scans, in milliseconds, that can travel in an
 * Intent or Message as a Parcelable. Equality and hash use both fields. The two longs are written
 * scan period first, so the creator must read them in that order.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.base.ToStringHelper;
import com.zalvania.sdk.base.ToStringHelperFactory;

public final class ScanPeriodData implements Parcelable {
	public final static Parcelable.Creator<ScanPeriodData> CREATOR = new ScanPeriodDataCreator();

	public final long scanPeriodMillis;
	public final long waitTimeMillis;

	public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
		this.scanPeriodMillis = scanPeriodMillis;
		this.waitTimeMillis = waitTimeMillis;
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if ((object == null) || (getClass() != object.getClass())) {
			return false;
		}
		ScanPeriodData scanPeriodData = (ScanPeriodData) object;
		if (this.scanPeriodMillis != scanPeriodData.scanPeriodMillis) {
			return false;
		}
		if (this.waitTimeMillis != scanPeriodData.waitTimeMillis) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Each long is folded to an int by xoring its high half into its low half, and the scan
		// part is weighted by 31. For 1000 ms and 0 ms the hash is 31*1000 + 0 = 31000.
		int hash = 31 * (int) (this.scanPeriodMillis ^ this.scanPeriodMillis >>> 32);

		hash += (int) (this.waitTimeMillis ^ this.waitTimeMillis >>> 32);

		return hash;
	}

	@Override
	public final String toString() {
		ToStringHelper helper = ToStringHelperFactory.toStringHelper(this);
		helper.add("scanPeriodMillis", this.scanPeriodMillis);
		helper.add("waitTimeMillis", this.waitTimeMillis);
		return helper.toString();
	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(this.scanPeriodMillis);
		parcel.writeLong(this.waitTimeMillis);
	}
}
