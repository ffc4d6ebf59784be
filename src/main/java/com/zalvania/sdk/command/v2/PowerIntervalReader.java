/*
 * Reads the combined mode, power, interval and user-data characteristic and splits it into fields
 * at fixed offsets. Each field is logged and copied into the cached beacon info. The layout is the
 * one PowerIntervalWriter builds, so a value written there reads back at the same offset.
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

import org.apache.commons.codec.binary.Hex;

public class PowerIntervalReader extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    }

    @Override
    public void perform() {
        read();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        // Big-endian layout: bytes 0-1 mode, 2 tx power, 3 measured power, 4-5 advertising
        // interval, 6-7 battery interval, 8-9 temperature interval, 10-11 light interval, 12-13 an
        // unnamed short, 14-17 user data. At least 18 bytes must be present.
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        int mode = buffer.getShort(0) & 0xffff;
        // Both power bytes stay signed, so 0xF4 reads as -12. The shorts are masked to 0..65535,
        // so bytes 0x03 0x20 give an interval of 800.
        int tx_power = buffer.get(2);
        int ms_power = buffer.get(3);
        int adv_interval = buffer.getShort(4) & 0xffff;
        int bat_interval = buffer.getShort(6) & 0xffff;
        int temp_interval = buffer.getShort(8) & 0xffff;
        int llux_interval = buffer.getShort(10) & 0xffff;
        // This value is only logged and is not stored on the beacon.
        int unknown = buffer.getShort(12) & 0xffff;
        //解析自定义数据
        byte[] user_data = new byte[4];
        // The absolute getShort calls leave the position at 0, so it is moved to 14 before this
        // relative bulk get.
        buffer.position(14);
        buffer.get(user_data, 0, user_data.length);
        //解析模式
        BeaconMode.ModeInfo beaconMode = BeaconMode.parse(mode);
        System.out.println("读取PowerAndInterval完成!");
        System.out.println("部署模式:" + beaconMode.deviceMode);
        System.out.println("自动休眠:" + beaconMode.autoSleep);
        System.out.println("广播模式:" + beaconMode.advMode);
        System.out.println("CH37关闭:" + beaconMode.ch37Off);
        System.out.println("CH38关闭:" + beaconMode.ch38Off);
        System.out.println("CH39关闭:" + beaconMode.ch39Off);
        System.out.println("[发射功率]tx_power:" + tx_power);
        System.out.println("[测试功率]ms_power:" + ms_power);
        System.out.println("[发射间隔]adv_interval:" + adv_interval);
        System.out.println("[电量间隔]bat_interval:" + bat_interval);
        System.out.println("[温度间隔]temp_interval:" + temp_interval);
        System.out.println("[光感间隔]llux_interval:" + llux_interval);
        System.out.println("[未知]unknown:" + unknown);
        System.out.println("[用户数据]userData:" + String.valueOf(Hex.encodeHex(user_data)));
        ZalvaNia info = getBeacon();
        if (info != null) {
            info.setDeviceMode(beaconMode.deviceMode);
            info.setAutoSleep(beaconMode.autoSleep);
            info.setAdvMode(beaconMode.advMode);
            // tx_power goes through Util.matchTXValueV3 before it is stored, while ms_power is
            // stored as read.
            info.setTxPower(Util.matchTXValueV3(tx_power));
            info.setMeasuredPower(ms_power);
            info.setAdIntervalMillis(adv_interval);
            info.setBatteryIntervalMillis(bat_interval);
            info.setTemperatureIntervalMillis(temp_interval);
            info.setLightIntervalMillis(llux_interval);
            info.setCh37Off(beaconMode.ch37Off);
            info.setCh38Off(beaconMode.ch38Off);
            info.setCh39Off(beaconMode.ch39Off);
            info.setModeByteHiegh(beaconMode.modeByteHigh);
            info.setModeByteLow(beaconMode.modeByteLow);
            info.setUserData(user_data);
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备模式_功率_间隔_用户广播数据";
    }
}
