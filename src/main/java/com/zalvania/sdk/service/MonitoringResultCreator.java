/*
 * Rebuilds a MonitoringResult from a Parcel by reading the region, then the state as an ordinal
 * into RegionState.values(), then the beacon list. The writer must use that same order.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.RegionState;

final class MonitoringResultCreator implements Parcelable.Creator<MonitoringResult> {
    @Override
    public final MonitoringResult createFromParcel(Parcel parcel) {
        ClassLoader classLoader = getClass().getClassLoader();
        return new MonitoringResult(
                (BRTRegion) parcel.readParcelable(classLoader),
                RegionState.values()[parcel.readInt()],
                parcel.readArrayList(classLoader));
    }

    @Override
    public final MonitoringResult[] newArray(int size) {
        return new MonitoringResult[size];
    }
}
