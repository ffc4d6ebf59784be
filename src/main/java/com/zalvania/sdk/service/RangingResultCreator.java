package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;

final class RangingResultCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel paramParcel)
  {
    ClassLoader localClassLoader = getClass().getClassLoader();
    // Reads region then beacon list, which must match RangingResult's write order.
    return new RangingResult((BRTRegion)paramParcel.readParcelable(localClassLoader), paramParcel.readArrayList(localClassLoader));
  }

  public final Object[] newArray(int paramInt)
  {
    return new RangingResult[paramInt];
  }
}
