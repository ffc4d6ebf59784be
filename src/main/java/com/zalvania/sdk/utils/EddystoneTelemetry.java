/*
 * Immutable value object for one telemetry reading that can cross process boundaries as a
 * Parcelable. equals and hashCode use all four fields, and writeToParcel and CREATOR keep the same
 * field order, int, double, long, long, because a Parcel is read back by position.
 */
package com.zalvania.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds Eddystone telemetry data.
 */
public class EddystoneTelemetry implements Parcelable {
    /**
     * Battery voltage in mV
     */
    public final int batteryVoltage;

    /**
     * Temperature in degrees Celsius
     */
    public final double temperature;

    /**
     * Number of packets
     */
    public final long packetCounter;

    /**
     * Time in milliseconds
     */

    public final long uptimeMillis;

    public EddystoneTelemetry(int batteryVoltage, double temperature, long packetCounter, long uptimeMillis) {
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.packetCounter = packetCounter;
        this.uptimeMillis = uptimeMillis;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EddystoneTelemetry telemetry = (EddystoneTelemetry) o;

        if (batteryVoltage != telemetry.batteryVoltage) return false;
        // Double.compare rather than != makes two NaN temperatures equal and keeps 0.0 apart from
        // -0.0, which matches the bit-based hash below.
        if (Double.compare(telemetry.temperature, temperature) != 0) return false;
        if (packetCounter != telemetry.packetCounter) return false;
        if (uptimeMillis != telemetry.uptimeMillis) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = batteryVoltage;
        // Hashes the double by its bit pattern, then folds each 64-bit value into 32 bits by
        // XORing its high half into its low half before the multiply-by-31 chain.
        temp = Double.doubleToLongBits(temperature);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (packetCounter ^ (packetCounter >>> 32));
        result = 31 * result + (int) (uptimeMillis ^ (uptimeMillis >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.batteryVoltage);
        dest.writeDouble(this.temperature);
        dest.writeLong(this.packetCounter);
        dest.writeLong(this.uptimeMillis);
    }

    public static final Creator<EddystoneTelemetry> CREATOR = new Creator<EddystoneTelemetry>() {
        @Override
        public EddystoneTelemetry createFromParcel(Parcel source) {
            // Values are read in the exact order writeToParcel wrote them; Java evaluates
            // arguments left to right, so swapping two reads of the same type would silently swap
            // the fields.
            return new EddystoneTelemetry(source.readInt(), source.readDouble(), source.readLong(),
                    source.readLong());
        }

        @Override
        public EddystoneTelemetry[] newArray(int size) {
            return new EddystoneTelemetry[size];
        }
    };

    @Override
    public String toString() {
        return "telemetry{" +
                "battery(mV)=" + batteryVoltage +
                ", temp=" + temperature +
                ", counter=" + packetCounter +
                ", uptime(ms)=" + uptimeMillis +
                '}';
    }
}
