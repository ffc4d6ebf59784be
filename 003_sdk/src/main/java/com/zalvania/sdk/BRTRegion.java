/*
 * Describes one beacon region to filter by, as an immutable Parcelable value: an identifier that
 * must not be null, plus an optional UUID, MAC address, major and minor. The public constructor
 * normalizes the UUID and MAC so that regions meaning the same device compare equal. equals and
 * hashCode both cover all five fields. Parcel transport writes the fields in a fixed order, and
 * the private constructor reads them back in that same order.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.utils.Preconditions;

/**
 *
 * BRTRegion类，不可变类。<br>
 */
public class BRTRegion implements Parcelable {

    private final String identifier;
    private final String uuid;
    private final String macAddress;
    private final Integer major;
    private final Integer minor;

    public enum State {INSIDE, OUTSIDE}

    /**
     * 代表一个Monitoring Region区域实体的对象，每一个对象代表了一个需要监控的区域。
     */
    public BRTRegion(String identifier, String uuid, String macAddress, Integer major,
                     Integer minor) {
        // A null identifier fails here through Preconditions.checkNotNull, so every region built
        // through this constructor has one.
        this.identifier = Preconditions.checkNotNull(identifier);
        this.uuid = uuid != null ? Utils.formatProximityUUID(uuid) : uuid; // optional param
        // Colons are dropped and letters are lowercased, so "AA:BB:CC:DD:EE:FF" is stored as
        // "aabbccddeeff"; anything compared against getMacAddress must use that form.
        this.macAddress = macAddress != null ? macAddress.replaceAll(":", "").toLowerCase() : null;
        this.major = major;
        this.minor = minor;
    }

    /**
     * identifier获取该Region的名称，可以用来在列表中展示该Region。
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * 获取该Region的通用唯一标识符(UUID),可用来标识一个特定的组织机构或某一部分产品
     */
    public String getUuid() {
        return uuid;
    }

    /**
     *获取该Region的Major标识，可用来标识一组特定的Beacons
     */
    public Integer getMajor() {
        return major;
    }

    /**
     * 获取该Region的Minor标识，可用来标识一个特定的Beacon
     */
    public Integer getMinor() {
        return minor;
    }

    /**
     * 获取该Region的Mac地址，用来标识一个特定的Beacon
     */
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BRTRegion region = (BRTRegion) o;

        if (identifier != null ? !identifier.equals(region.identifier) : region.identifier != null)
            return false;
        if (major != null ? !major.equals(region.major) : region.major != null) return false;
        if (minor != null ? !minor.equals(region.minor) : region.minor != null) return false;
        if (uuid != null ? !uuid.equals(region.uuid) : region.uuid != null) return false;
        if (macAddress != null ? !macAddress.equals(region.macAddress) : region.macAddress != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (major != null ? major.hashCode() : 0);
        result = 31 * result + (minor != null ? minor.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(uuid);
        dest.writeString(macAddress);
        // A null major or minor travels as -1, and the reading constructor maps -1 back to null,
        // so a region created with major -1 arrives with major null.
        dest.writeInt(major == null ? -1 : major);
        dest.writeInt(minor == null ? -1 : minor);
    }

    public static final Parcelable.Creator<BRTRegion> CREATOR = new Parcelable.Creator<BRTRegion>() {
        @Override
        public BRTRegion createFromParcel(Parcel in) {
            return new BRTRegion(in);
        }

        @Override
        public BRTRegion[] newArray(int size) {
            return new BRTRegion[size];
        }
    };

    /**
     * Fields are read in the order writeToParcel wrote them: three strings, then major, then
     * minor. No normalization or null check runs here, because the written values already passed
     * through the public constructor.
     */
    private BRTRegion(Parcel in) {
        identifier = in.readString();
        uuid = in.readString();
        macAddress = in.readString();
        Integer major = in.readInt();
        if (major == -1)
            major = null;
        this.major = major;
        Integer minor = in.readInt();
        if (minor == -1)
            minor = null;
        this.minor = minor;
    }
}
