/*
 * Takes a snapshot of a beacon's settings from a CharacteristicCache in the constructor. Identity,
 * power, LED, battery and temperature values go into the inherited ZalvaNia fields, and hardware,
 * firmware, mode, intervals and auto sleep go into this class's own fields. It derives a version
 * string from the raw firmwareInfo bytes. It also maps the cached tx power index to a
 * ZalvaNiaPower level through one of two tables, chosen by hardware type.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaPower;

import java.io.Serializable;

public class BeaconCharacteristics extends ZalvaNia implements Serializable {

	private int hardwareType;
	private int firmwareNum;
	private int devolMode;
	private String version;

	private int advertisingIntervalMillis;
	private int temperatureIntervalMillis;
	private int lightIntervalMillis;
	private int batteryIntervalMillis;
	private boolean autoSleepEnable;

	private ZalvaNiaPower txPower;

	public BeaconCharacteristics(CharacteristicCache cache) {
		super();
		name = cache.getName();
		major = cache.getMajor();
		minor = cache.getMinor();
		measuredPower = cache.getMeasuredPower();
		led = cache.getLed();
		light = cache.getLed();
		uuid = cache.getUuid();
		battery = cache.getElectricity();
		temperature = cache.getTemperature();

		// 版本显示
		byte[] fvs = cache.getValue(GattUuids.firmwareInfo);
		String verInfo = null;
		// Needs at least three bytes, otherwise version stays null. The first byte is shown as is,
		// and bytes 1 and 2 form a big-endian 16-bit number.
		if (null != fvs && fvs.length > 2) {
			int first = fvs[0];
			int second = (fvs[1]<<8) & 0xff00;
			second |= fvs[2] & 0xff;
			// For first 3 and above, {3, 0x01, 0x02} gives "3-258". Below 3, the number is halved
			// and its parity picks A or B: {2, 0x00, 0x05} gives 5/2 = 2, odd, so "2-2B".
			if(first >= 3){
			    verInfo = String.format("%d-%d",
						first, second);
			}else{
			    verInfo = String.format("%d-%d%s",
                        first, second / 2, (second % 2 == 0) ? "A" : "B");
			}
		}
		version = verInfo;
		devolMode = cache.getPattern();

		// Hardware type 3 and above uses a nine-step table for indices 0 to 8, and older hardware
		// uses indices 0 to 3. Any other index leaves ZalvaNiaPowerLevelDefault.
		if (cache.getHardwareType() >= 3) {
			Integer powerIndex = cache.getTxPower();
			ZalvaNiaPower type = ZalvaNiaPower.ZalvaNiaPowerLevelDefault;
			switch (powerIndex) {
			case 0:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus40;
				break;
			case 1:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus30;
				break;
			case 2:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus20;
				break;
			case 3:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus16;
                break;
			case 4:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus12;
				break;
            case 5:
                type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus8;
                break;
            case 6:
                type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus4;
                break;
			case 7:
			    type = ZalvaNiaPower.ZalvaNiaPowerLevelDefault;
                break;
			case 8:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelPlus4;
				break;
			default:
				break;
			}
			this.txPower = type;
		} else {
			int powerIndex = cache.getTxPower();
			ZalvaNiaPower type = ZalvaNiaPower.ZalvaNiaPowerLevelDefault;
			switch (powerIndex) {
			case 0:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus23;
				break;
			case 1:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelMinus6;
				break;
			case 2:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelDefault;
				break;
			case 3:
				type = ZalvaNiaPower.ZalvaNiaPowerLevelPlus4;
				break;
			default:
				break;
			}
			this.txPower = type;
		}

		this.hardwareType = cache.getHardwareType();
		this.firmwareNum = cache.getFirmwareNum();

		this.advertisingIntervalMillis = cache.getIntervalMillis();
		// The cache's statusCode, sensorValue and counter fields carry the light, battery and
		// temperature intervals, matching the fields ApplyConfigTask compares them with.
		this.lightIntervalMillis = cache.getStatusCode();
		this.batteryIntervalMillis = cache.getSensorValue();
		this.temperatureIntervalMillis = cache.getCounter();
		this.autoSleepEnable = cache.isEnabled();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvania.sdk.ZalvaNia#getHardwareType()
	 */
	@Override
	public int getHardwareType() {
		return this.hardwareType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvania.sdk.ZalvaNia#getFirmwareNum()
	 */
	@Override
	public int getFirmwareNum() {
		return this.firmwareNum;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvania.sdk.ZalvaNia#setFirmwareNum(int)
	 */
	@Override
	public void setFirmwareNum(int firmwareNum) {
		this.firmwareNum = firmwareNum;
	}

	public int getAdvertisingIntervalMillis() {
		return advertisingIntervalMillis;
	}

	/**
	 * @return the temperatureIntervalMillis
	 */
	public int getTemperatureIntervalMillis() {
		return temperatureIntervalMillis;
	}

	/**
	 * @return the lightIntervalMillis
	 */
	public int getLightIntervalMillis() {
		return lightIntervalMillis;
	}

	/**
	 * @return the batteryIntervalMillis
	 */
	public int getBatteryIntervalMillis() {
		return batteryIntervalMillis;
	}

	public ZalvaNiaPower getTxPower() {
		return txPower;
	}

	public int getDevolMode() {
		return devolMode;
	}

	public String getVersion() {
		return version;
	}

	public boolean isAutoSleepEnable() {
		return autoSleepEnable;
	}

	/**
	 * Prints only devolMode, the four intervals and txPower. hardwareType, firmwareNum, version,
	 * autoSleepEnable and all inherited fields are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BeaconCharacteristics [devolMode=");
		sb.append(devolMode);
		sb.append(", adIntervalMillis=");
		sb.append(advertisingIntervalMillis);
		sb.append(", lightIntervalMillis=");
		sb.append(lightIntervalMillis);
		sb.append(", temperatureIntervalMillis=");
		sb.append(temperatureIntervalMillis);
		sb.append(", batteryIntervalMillis=");
		sb.append(batteryIntervalMillis);
		sb.append(", txPower=");
		sb.append(txPower);
		sb.append("]");
		return sb.toString();
	}

}
