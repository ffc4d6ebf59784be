package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.RegionState;

final class MonitoringResultCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel paramParcel)
  {
    ClassLoader localClassLoader = getClass().getClassLoader();
    // Read order is region, state ordinal, beacon list; reordering RegionState breaks decoding.
    return new MonitoringResult((BRTRegion)paramParcel.readParcelable(localClassLoader), RegionState.values()[paramParcel.readInt()], paramParcel.readArrayList(localClassLoader));
  }

  public final Object[] newArray(int paramInt)
  {
    return new MonitoringResult[paramInt];
  }
}
