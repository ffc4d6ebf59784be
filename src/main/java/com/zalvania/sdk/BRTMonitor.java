/*
 * Holds one region with flags choosing whether ZalvaNiaManager reports beacons entering it,
 * leaving it or both, and can travel through a Parcel. Both public constructors leave
 * notifyDisplay false, so only a parcel can bring in true.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a region with flags choosing which of the inside and outside transitions ZalvaNiaManager
 * reports for it.
 */
public class BRTMonitor implements Parcelable {

    /**
     * {ZalvaNia}在{BRTMonitor}之外
     */
    public static final int STATE_OUTSIDE = 0;
    /**
     * {ZalvaNia}在{BRTMonitor}内
     */
    public static final int STATE_INSIDE = 1;

    /**
     * Matching against it goes through Utils.isBeaconInRegion, the same test the manager uses for
     * its ranging region.
     */
    private final BRTRegion region;
    //区域内{ZalvaNia} 是否需要推送状态
    private final boolean notifyInside;
    //区域外{ZalvaNia} 是否需要推送状态
    private final boolean notifyOutside;
    /**
     * False from both public constructors; only the Parcel constructor can set it.
     */
    private final boolean notifyDisplay;

    public BRTMonitor(BRTRegion region, boolean notifyInside, boolean notifyOutside) {
        this.region = region;
        this.notifyInside = notifyInside;
        this.notifyOutside = notifyOutside;
        this.notifyDisplay = false;
    }

    /**
     * Builds the region from the given MAC address, UUID, major and minor, with an empty name.
     */
    public BRTMonitor(String macAddress, String uuid, Integer major, Integer minor,
            boolean notifyInside, boolean notifyOutside) {
        this.region = new BRTRegion("", uuid, macAddress, major, minor);
        this.notifyInside = notifyInside;
        this.notifyOutside = notifyOutside;
        this.notifyDisplay = false;
    }

    //ZalvaNia 是否在区域之内
    public boolean isBeaconInRegion(ZalvaNia beacon) {
        return Utils.isBeaconInRegion(beacon, this.region);
    }

    public BRTRegion getRegion() {
        return this.region;
    }

    public boolean isNotifyInside() {
        return this.notifyInside;
    }

    public boolean isNotifyOutside() {
        return this.notifyOutside;
    }

    public boolean isNotifyDisplay() {
        return this.notifyDisplay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order, with each flag as one byte, 1 or 0.
        dest.writeParcelable(this.region, flags);
        dest.writeByte(this.notifyInside ? (byte) 1 : (byte) 0);
        dest.writeByte(this.notifyOutside ? (byte) 1 : (byte) 0);
        dest.writeByte(this.notifyDisplay ? (byte) 1 : (byte) 0);
    }

    protected BRTMonitor(Parcel in) {
        // Reads must follow the order of writeToParcel exactly; any nonzero flag byte reads as
        // true.
        this.region = in.readParcelable(BRTRegion.class.getClassLoader());
        this.notifyInside = in.readByte() != 0;
        this.notifyOutside = in.readByte() != 0;
        this.notifyDisplay = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BRTMonitor> CREATOR = new Parcelable.Creator<BRTMonitor>() {
        @Override
        public BRTMonitor createFromParcel(Parcel source) {
            return new BRTMonitor(source);
        }

        @Override
        public BRTMonitor[] newArray(int size) {
            return new BRTMonitor[size];
        }
    };
}
