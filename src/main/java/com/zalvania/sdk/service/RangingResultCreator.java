/*
 * Rebuilds a RangingResult from a Parcel by reading the region first and then the beacon list,
 * using this class's loader for both.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;

final class RangingResultCreator
  implements Parcelable.Creator<RangingResult>
{
  public final RangingResult createFromParcel(Parcel parcel)
  {
    ClassLoader classLoader = getClass().getClassLoader();
    return new RangingResult((BRTRegion)parcel.readParcelable(classLoader), parcel.readArrayList(classLoader));
  }

  public final RangingResult[] newArray(int size)
  {
    return new RangingResult[size];
  }
}
