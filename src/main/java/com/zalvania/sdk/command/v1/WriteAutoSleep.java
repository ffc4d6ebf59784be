/*
 * Writes the auto-sleep switch as a single byte. In onWriteResult it stores the same 0 or 1 value
 * on the beacon before signalling completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 写自动休眠开关
 */
public class WriteAutoSleep extends BaseCommand {
    private final int autoSleep;

    public WriteAutoSleep(int autoSleep) {
        // Any nonzero argument becomes 1, so 5 and -1 both turn the switch on; only 0 turns it
        // off.
        this.autoSleep = autoSleep == 0 ? 0 : 1;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        // The absolute put at index 0 fills the one-byte array, giving 0x00 or 0x01.
        byteBuffer.put(0, (byte) autoSleep);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置autoSleep成功:" + autoSleep);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // The beacon receives the normalised value, never the raw constructor argument.
                beacon.setAutoSleep(autoSleep);
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备autoSleep";
    }
}
