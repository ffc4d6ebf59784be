/*
 * Rebuilds ZalvaNia beacons from a Parcel via the Parcel constructor and allocates empty arrays
 * for Parcelable unmarshalling.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BeaconCreator implements Parcelable.Creator<ZalvaNia> {
    @Override
    public ZalvaNia createFromParcel(Parcel source) {
        return new ZalvaNia(source);
    }

    @Override
    public ZalvaNia[] newArray(int size) {
        return new ZalvaNia[size];
    }
}
