package com.zalvania.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.base.Preconditions;

/**
 * Holds one advertisement from a beacon broadcasting as Eddystone-uid, Eddystone-url or telemetry.
 */
public class Eddystone implements Parcelable {
    /**
     * MAC Address of the advertising beacon device.
     */
    public final String macAddress;

    /**
     * 20-char hex-encoded namespace ID.
     */
    public final String namespace;

    /**
     * 12-char hex-encoded instance ID.
     */
    public final String instance;

    /**
     * The url of the bearing Eddystone-url frame.
     */
    public final String url;

    /**
     * The calibrated TX power in dBm of this beacon at 0 meters.
     */
    public final int calibratedTxPower;

    /**
     * The most recently seen signal strength, in dBm.
     */
    public final int rssi;

    /**
     * Time at which telemetry was last seen.
     */
    public final Long telemetryLastSeenMillis;

    /**
     * The most recently seen telemetry.
     */
    public final EddystoneTelemetry telemetry;

    /**
     * @param calibratedTxPower – The calibrated TX power in dBm of this beacon at 0 meters.
     */
    public Eddystone(String macAddress, int calibratedTxPower, int rssi, String namespace,
                     String instance, String url, Long telemetryLastSeenMillis,
                     EddystoneTelemetry telemetry) {
        // Only the MAC address is required; equals and hashCode dereference it without a null
        // check.
        this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
        this.calibratedTxPower = calibratedTxPower;
        this.rssi = rssi;
        this.namespace = namespace;
        this.instance = instance;
        this.url = url;
        this.telemetryLastSeenMillis = telemetryLastSeenMillis;
        this.telemetry = telemetry;
    }

    /**
     * Returns true if this eddystone represents an EddystoneUID frame.
     */
    public boolean isUid() {
        // Only a UID frame carries a namespace; URL and telemetry frames have none.
        return this.namespace != null;
    }

    /**
     * Returns true if this eddystone represents an EddystoneUrl frame.
     */
    public boolean isUrl() {
        return this.url != null;
    }

    /**
     * Equality uses only the address, namespace, instance and url, so the same frame with a
     * different RSSI, TX power or telemetry is equal.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Eddystone eddystone = (Eddystone) o;

        if (!macAddress.equals(eddystone.macAddress)) return false;
        if (namespace != null ? !namespace.equals(eddystone.namespace) : eddystone.namespace != null)
            return false;
        if (instance != null ? !instance.equals(eddystone.instance) : eddystone.instance != null)
            return false;
        if (url != null ? !url.equals(eddystone.url) : eddystone.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hashing consistent with equality.
        int result = macAddress.hashCode();
        result = 31 * result + ((namespace != null) ? namespace.hashCode() : 0);
        result = 31 * result + ((instance != null) ? instance.hashCode() : 0);
        result = 31 * result + ((url != null) ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Eddystone{" +
                "macAddress='" + macAddress + '\'' +
                ", calibratedTxPower=" + calibratedTxPower +
                ", rssi=" + rssi +
                ", namespace='" + namespace + '\'' +
                ", instance='" + instance + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in CREATOR exactly; the constructor order
        // differs from the declaration order.
        dest.writeString(this.macAddress);
        dest.writeInt(this.calibratedTxPower);
        dest.writeInt(this.rssi);
        dest.writeString(this.namespace);
        dest.writeString(this.instance);
        dest.writeString(this.url);
        // The Long is written as Serializable so that a null value survives the round trip.
        dest.writeSerializable(this.telemetryLastSeenMillis);
        dest.writeParcelable(this.telemetry, flags);
    }

    public static final Parcelable.Creator<Eddystone> CREATOR = new Parcelable.Creator<Eddystone>() {
        @Override
        public Eddystone createFromParcel(Parcel source) {
            // Uses the creator's own class loader to read the nested telemetry parcelable.
            ClassLoader classLoader = this.getClass().getClassLoader();
            return new Eddystone(source.readString(), source.readInt(), source.readInt(),
                    source.readString(), source.readString(), source.readString(),
                    (Long) source.readSerializable(), (EddystoneTelemetry) source.readParcelable(classLoader));
        }

        @Override
        public Eddystone[] newArray(int size) {
            return new Eddystone[size];
        }
    };
}
