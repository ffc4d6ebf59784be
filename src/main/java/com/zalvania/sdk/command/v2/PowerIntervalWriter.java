/*
 * Packs mode, transmit and measured power, four intervals and up to four user-data bytes into a
 * 20-byte packet for the power-and-interval characteristic, in the layout PowerIntervalReader
 * parses. After the device acknowledges, the same values are copied into the cached beacon info.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BeaconMode;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.utils.Util;

import java.nio.ByteBuffer;

public class PowerIntervalWriter extends BaseCommand{
    private final int mode;
    private final int txPower;
    private final int measuredPower;
    private final int advInterval;
    private final int batteryInterval;
    private final int temperatureInterval;
    private final int lightInterval;
    private final byte[] userData;
    public PowerIntervalWriter(int mode, int tx_power, int ms_power, int adv_interval, int bat_interval, int temp_interval, int llux_interval, byte[] user_data) {
        this.mode = mode;
        this.txPower = tx_power;
        this.measuredPower = ms_power;
        this.advInterval = adv_interval;
        this.batteryInterval = bat_interval;
        this.temperatureInterval = temp_interval;
        this.lightInterval = llux_interval;
        this.userData = user_data;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    }

    @Override
    public void perform() {
        //发送参数_模式_功率_间隔_用户数据
        int user_data_len;
        // Absolute puts fill fixed offsets without moving the position. Bytes 12-13 and 18-19 are
        // never set and go out as zero.
        ByteBuffer send_buffer = ByteBuffer.allocate(20);
        // The casts keep only the low bits, so a mode of 0x12345 is sent as 0x2345 and an interval
        // of 800 as 0x03 0x20. A power of -12 goes out as the byte 0xF4.
        send_buffer.putShort(0, (short) mode);
        send_buffer.put(2, (byte) txPower);
        send_buffer.put(3, (byte) measuredPower);
        send_buffer.putShort(4, (short) advInterval);
        send_buffer.putShort(6, (short) batteryInterval);
        send_buffer.putShort(8, (short) temperatureInterval);
        send_buffer.putShort(10, (short) lightInterval);
        if (userData != null) {
            // At most 4 bytes are copied, starting at offset 14. A shorter array leaves the rest
            // zero, and a null array leaves all four zero.
            user_data_len = userData.length > 4 ? 4 : userData.length;
            // The absolute puts leave the position at 0, so without this the relative put would
            // overwrite the mode and power bytes.
            send_buffer.position(14);
            send_buffer.put(userData, 0, user_data_len);
        }

        //写入设备
        write(send_buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        ZalvaNia info = getBeacon();
        if (info != null) {
            info.setMeasuredPower(measuredPower);
            info.setTxPower(Util.matchTXValueV3(txPower));
            info.setAdIntervalMillis(advInterval);
            info.setBatteryIntervalMillis(batteryInterval);
            info.setTemperatureIntervalMillis(temperatureInterval);
            info.setLightIntervalMillis(lightInterval);
            // The cache receives the constructor values rather than the truncated bytes, so a
            // six-byte userData array is stored whole even though only four bytes were sent.
            info.setUserData(userData);
            // Mode fields come from the same BeaconMode.parse the reader uses.
            BeaconMode.ModeInfo beaconMode = BeaconMode.parse(mode);
            info.setDeviceMode(beaconMode.deviceMode);
            info.setAutoSleep(beaconMode.autoSleep);
            info.setAdvMode(beaconMode.advMode);
            info.setModeByteHiegh(beaconMode.modeByteHigh);
            info.setModeByteLow(beaconMode.modeByteLow);
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备模式_功率_间隔_用户广播数据";
    }
}
