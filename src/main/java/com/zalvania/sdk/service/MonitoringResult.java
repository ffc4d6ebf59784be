/*
 * Carries a region's enter or exit state, with the beacons involved, across processes; it is
 * parcelled as the region, then the state's ordinal, then the beacon list.
 */
package com.zalvania.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.RegionState;
import com.zalvania.sdk.ZalvaNia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An enter or exit event of a monitored region, with the beacons seen in it or lost from it.
 */
public final class MonitoringResult implements Parcelable {
	public static final Parcelable.Creator<MonitoringResult> CREATOR = new MonitoringResultCreator();

	public final BRTRegion region;
	public final RegionState state;
	public final List<ZalvaNia> beacons;

	public MonitoringResult(BRTRegion region, RegionState state, Collection<ZalvaNia> beacons) {
		this.region = region;
		this.state = state;
		// Copies the caller's collection into a new list; a null collection throws.
		this.beacons = new ArrayList<ZalvaNia>(beacons);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(region, flags);
		// Sent as the ordinal, so its meaning depends on the order of RegionState's constants.
		parcel.writeInt(state.ordinal());
		parcel.writeList(beacons);
	}
}
