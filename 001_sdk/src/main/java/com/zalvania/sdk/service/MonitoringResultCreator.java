/*
 * Rebuilds a MonitoringResult from a Parcel by reading the region, the state and the beacon list,
 * in the same order the writer must have used.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.RegionState;

final class MonitoringResultCreator
  implements Parcelable.Creator<MonitoringResult>
{
  public final MonitoringResult createFromParcel(Parcel parcel)
  {
    ClassLoader classLoader = getClass().getClassLoader();
    // The state travels as its enum ordinal, so values()[n] maps it back. For example, 0 gives the
    // first declared RegionState.
    return new MonitoringResult((BRTRegion)parcel.readParcelable(classLoader), RegionState.values()[parcel.readInt()], parcel.readArrayList(classLoader));
  }

  public final MonitoringResult[] newArray(int size)
  {
    return new MonitoringResult[size];
  }
}
