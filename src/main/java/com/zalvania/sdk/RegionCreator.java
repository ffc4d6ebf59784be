/*
 * Rebuilds BRTRegion instances from a Parcel through the Parcel constructor and allocates empty
 * arrays for Parcelable unmarshalling.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RegionCreator implements Parcelable.Creator<BRTRegion> {

    @Override
    public BRTRegion createFromParcel(Parcel source) {
        return new BRTRegion(source);
    }

    @Override
    public BRTRegion[] newArray(int size) {
        return new BRTRegion[size];
    }
}
