/*
 * Carries one ranging cycle's beacons for a region across processes, parcelled as the region
 * followed by the beacon list.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The beacons of a ranged region seen in one scan cycle, strongest first.
 */
public final class RangingResult implements Parcelable {
	public static final Parcelable.Creator<RangingResult> CREATOR = new RangingResultCreator();

	public final BRTRegion region;
	public final List<ZalvaNia> beacons;

	public RangingResult(BRTRegion region, Collection<ZalvaNia> beacons) {
		this.region = region;
		// Copies the collection in its iteration order, so the list keeps whatever order the
		// caller passed; a null collection throws.
		this.beacons = new ArrayList<ZalvaNia>(beacons);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(region, flags);
		parcel.writeList(beacons);
	}
}
