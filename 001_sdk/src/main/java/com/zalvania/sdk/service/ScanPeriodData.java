/*
 * Holds an immutable pair of durations in milliseconds: how long a scan lasts and how long to wait
 * before the next one. Instances are passed between processes as Parcelables, and
 * ScanPeriodDataCreator reads the fields back in the order writeToParcel writes them. Equality and
 * hashing are based only on the two values.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.base.ToStringHelperFactory;

public final class ScanPeriodData
  implements Parcelable
{
  public static final Parcelable.Creator<ScanPeriodData> CREATOR = new ScanPeriodDataCreator();
  public final long scanPeriodMillis;
  public final long waitTimeMillis;

  public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis)
  {
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }

  public final int describeContents()
  {
    return 0;
  }

  @Override
  public final boolean equals(Object object)
  {
    if (this == object)
      return true;
    if ((object == null) || (getClass() != object.getClass()))
      return false;
    ScanPeriodData other = (ScanPeriodData)object;
    if (this.scanPeriodMillis != other.scanPeriodMillis)
      return false;
    if (this.waitTimeMillis != other.waitTimeMillis)
      return false;
    return true;
  }

  @Override
  public final int hashCode()
  {
    // Each long is folded to an int as x ^ (x >>> 32), because the shift binds tighter than the
    // XOR. For example, with scan 1000 and wait 0 the result is 31*1000 + 0 = 31000.
    return 31 * (int)(this.scanPeriodMillis ^ this.scanPeriodMillis >>> 32) + (int)(this.waitTimeMillis ^ this.waitTimeMillis >>> 32);
  }

  @Override
  public final String toString()
  {
    return ToStringHelperFactory.toStringHelper(this).add("scanPeriodMillis", this.scanPeriodMillis).add("waitTimeMillis", this.waitTimeMillis).toString();
  }

  public final void writeToParcel(Parcel parcel, int flags)
  {
    // This order must stay in step with ScanPeriodDataCreator, which reads scanPeriodMillis first
    // and then waitTimeMillis.
    parcel.writeLong(this.scanPeriodMillis);
    parcel.writeLong(this.waitTimeMillis);
  }
}
