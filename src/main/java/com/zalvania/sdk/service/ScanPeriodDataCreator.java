package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

final class ScanPeriodDataCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel paramParcel)
  {
    // Java evaluates arguments left to right, so the first long becomes scanPeriodMillis.
    return new ScanPeriodData(paramParcel.readLong(), paramParcel.readLong());
  }

  public final Object[] newArray(int paramInt)
  {
    return new ScanPeriodData[paramInt];
  }
}
