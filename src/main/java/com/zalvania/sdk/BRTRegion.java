/*
 * Immutable value describing a beacon region to range or monitor, where only the identifier is
 * mandatory and the uuid, MAC address, major and minor are optional. The constructor passes the
 * uuid through Utils and reduces the MAC to lowercase hex without colons. equals and hashCode
 * cover all five fields, so regions built from differently formatted MAC input compare equal.
 * Parcelling writes the three strings and then major and minor as ints with -1 for null, and the
 * Parcel constructor reads them back in exactly that order.
 */
package com.zalvania.sdk;

import static com.zalvania.sdk.base.Preconditions.checkNotNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.base.ToStringHelperFactory;

/**
 * Represents a logical beacon region which can be monitored or ranged. Each
 * region is identified by its identifier, proximity uuid, mac address, major
 * and minor values.
 */
public class BRTRegion implements Parcelable {

	private final String identifier;
	private final String uuid;
	private final String macAddress;
	private final Integer major;
	private final Integer minor;
	
	/**
	 * Creates a region. Every value but the identifier may be
	 * <code>null</code>.
	 * 
	 * @param identifier
	 *            required
	 */
	public BRTRegion( String identifier,
			String uuid,
			String macAddress,
			Integer major,Integer minor) {

		// checkNotNull rejects a null identifier, so every constructed region has one; equals and
		// hashCode still guard against null because the Parcel constructor skips this check.
		this.identifier = checkNotNull(identifier);
		this.uuid = uuid != null ? Utils.normalizeProximityUUID(uuid):uuid;
		// For example, "AA:BB:CC:DD:EE:FF" is stored as "aabbccddeeff", and equals compares this
		// form.
		this.macAddress = macAddress != null ? macAddress.replaceAll(":", "").toLowerCase():null;
		this.major = major;
		this.minor = minor;

	}
	/**
	 * Get this Region's unique full name.
	 * 
	 * @return Full name for the region.
	 */
	public String getIdentifier() {
		return identifier;
	}

	public String getUuid() {
		return uuid;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public String getMacAddress(){
		return macAddress;
	}
	@Override
	public String toString() {
		return ToStringHelperFactory.toStringHelper(this).add("identifier", identifier)
				.add("uuid", uuid).add("macAddress", macAddress).add("major", major).add("minor", minor)
				.toString();
	}

	/**
	 * Parcelable requires this static CREATOR field so Android can rebuild regions passed in
	 * Intents and Message bundles, as the manager does.
	 */
	public static final Creator<BRTRegion> CREATOR = new RegionCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the reads in the Parcel constructor: identifier, uuid, MAC,
		// major, minor.
		parcel.writeString(identifier);
		parcel.writeString(uuid);
		parcel.writeString(macAddress);
		// A null major or minor is written as -1, and the Parcel constructor turns -1 back into
		// null, so a major or minor of exactly -1 also reads back as null.
		parcel.writeInt(major == null ? -1:major);
		parcel.writeInt(minor == null ? -1:minor);
	
	}
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BRTRegion region = (BRTRegion) o;

		if (identifier != null ? !identifier.equals(region.identifier) : region.identifier != null)
			return false;
		if (major != null ? !major.equals(region.major) : region.major != null)
			return false;
		if (minor != null ? !minor.equals(region.minor) : region.minor != null)
			return false;
		if (uuid != null ? !uuid.equals(region.uuid) : region.uuid != null)
			return false;
		if (macAddress != null ? !macAddress.equals(region.macAddress) : region.macAddress != null)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, so equal regions get equal hashes.
		int result = uuid != null ? uuid.hashCode() : 0;
		result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
		result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
		result = 31 * result + (major != null ? major.hashCode() : 0);
		result = 31 * result + (minor != null ? minor.hashCode() : 0);
		return result;
	}

	/**
	 * Rebuilds a region written by writeToParcel by assigning the fields directly, so the
	 * constructor's null check and normalization are not repeated.
	 */
	BRTRegion (Parcel parcel){
		identifier = parcel.readString();
		uuid = parcel.readString();
		macAddress = parcel.readString();
		// -1 marks a missing major or minor value
		Integer value = parcel.readInt();
		major =value == -1?null:value;
		value = parcel.readInt();
		minor = value == -1?null:value;
	}
}
