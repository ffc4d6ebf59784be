/*
 * Immutable description of a beacon region that can be passed through a Parcel. The identifier is
 * required, and the UUID, MAC address, major and minor may each be null. The UUID and MAC are
 * normalized once in the public constructor, so equals and hashCode compare the normalized forms.
 * Parceling writes the five fields in a fixed order, and the private Parcel constructor reads them
 * back in that same order.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.base.Preconditions;
import com.zalvania.sdk.base.ToStringHelperFactory;

public class BRTRegion implements Parcelable 
{
	public static enum State 
	{
		INSIDE, OUTSIDE
	}

	private final String identifier;
	private final String uuid;
	private final String macAddress;
	private final Integer major;
	private final Integer minor;

	public BRTRegion(String identifier, String uuid,String macAddress, Integer major, Integer minor)
	{
		this.identifier = Preconditions.checkNotNull(identifier);
		// A null UUID stays null; any other UUID is stored in the form returned by
		// Utils.normalizeProximityUUID.
		this.uuid = uuid != null ? Utils.normalizeProximityUUID(uuid) : uuid;
		// Colons are removed and letters lowercased, so "AA:BB:CC:DD:EE:FF" is stored as
		// "aabbccddeeff".
		this.macAddress = macAddress != null ? macAddress.replaceAll(":", "").toLowerCase() : null;
		this.major = major;
		this.minor = minor;		
	}

	public String getIdentifier() 
	{
		return identifier;
	}

	public String getUuid() 
	{
		return uuid;
	}

	public Integer getMajor() 
	{
		return major;
	}

	public Integer getMinor() 
	{
		return minor;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	@Override
	public String toString() 
	{
		return ToStringHelperFactory.toStringHelper(this).add("identifier", identifier).add("uuid", uuid)
				.add("macAddress", macAddress).add("major", major).add("minor", minor).toString();
	}

	@Override
	public boolean equals(Object o) 
	{
		if (this == o) 
		{
			return true;
		}
		// getClass is compared exactly, so an instance of a subclass never equals a plain
		// BRTRegion.
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		BRTRegion region = (BRTRegion) o;

		if (identifier != null ? !identifier.equals(region.identifier) : region.identifier != null) 
		{
			return false;
		}
		if (major != null ? !major.equals(region.major) : region.major != null) 
		{
			return false;
		}
		if (minor != null ? !minor.equals(region.minor) : region.minor != null) 
		{
			return false;
		}
		if (uuid != null ? !uuid.equals(region.uuid) : region.uuid != null) 
		{
			return false;
		}
		if (macAddress != null ? !macAddress.equals(region.macAddress): region.macAddress != null) 
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// The three string hashes are added together without a multiplier, and only major and
		// minor are mixed in with 31. For example, with all strings null, major 1 and minor 2, the
		// result is 31*0+1=1 and then 31*1+2=33.
		int result = uuid != null ? uuid.hashCode() : 0;
		result = (identifier != null ? identifier.hashCode() : 0) + result;
		result = (macAddress != null ? macAddress.hashCode() : 0) + result;
		result = 31 * result + (major != null ? major.hashCode() : 0);
		result = 31 * result + (minor != null ? minor.hashCode() : 0);
		return result;
	}

	public static final Parcelable.Creator<BRTRegion> CREATOR = new Parcelable.Creator<BRTRegion>() 
	{
		@Override
		public BRTRegion createFromParcel(Parcel source) 
		{
			return new BRTRegion(source);
		}

		@Override
		public BRTRegion[] newArray(int size) 
		{
			return new BRTRegion[size];
		}
	};

	/**
	 * Takes the strings exactly as they were written, without normalizing them again. The read
	 * order must match writeToParcel.
	 */
	private BRTRegion(Parcel in) 
	{
		identifier = in.readString();
		uuid = in.readString();
		macAddress = in.readString();
		Integer temp = in.readInt();
		// -1 is the marker for a null major or minor, so a stored -1 and a null read back the same
		// way.
		major = temp == -1 ? null : temp;
		temp = in.readInt();
		minor = temp == -1 ? null : temp;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(identifier);
		dest.writeString(uuid);
		dest.writeString(macAddress);
		// Null major or minor is written as -1 because writeInt cannot carry null.
		dest.writeInt(major == null ? -1 : major);
		dest.writeInt(minor == null ? -1 : minor);
	}
}
