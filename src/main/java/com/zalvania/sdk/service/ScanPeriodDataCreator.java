/*
 * Rebuilds ScanPeriodData from a Parcel. Java evaluates constructor arguments left to right, so
 * the first long read becomes scanPeriodMillis and the second becomes waitTimeMillis, matching
 * writeToParcel.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

final class ScanPeriodDataCreator
  implements Parcelable.Creator<ScanPeriodData>
{
  public final ScanPeriodData createFromParcel(Parcel parcel)
  {
    return new ScanPeriodData(parcel.readLong(), parcel.readLong());
  }

  public final ScanPeriodData[] newArray(int size)
  {
    return new ScanPeriodData[size];
  }
}
