/*
 * Sends the header bytes from FirmwareData to the block characteristic of the OAD service in one
 * write, and completes the command when the write callback arrives.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

public class FirmwareHeaderWriter extends BaseCommand {
    private final FirmwareData firmware;
    private final ZalvaNiaFirmWareUpdateListener listener;

    public FirmwareHeaderWriter(FirmwareData firmware, ZalvaNiaFirmWareUpdateListener firmWareUpdateListener) {
        this.firmware=firmware;
        this.listener=firmWareUpdateListener;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_OAD_SERVICE_UUID, BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

    @Override
    public void perform() {
        log("写入固件头开始!");
        write(firmware.getHeader());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        System.out.println("onCharacteristicWrite:"+state);
        // A nonzero GATT status is only printed; the timeout is still stopped and onComplete still
        // called, so callers see completion whatever the status.
        if(state!=0){
            System.out.println("onCharacteristicWrite:写入失败!");
        }
        stopTimeout();
        if(callback!=null)callback.onComplete(this);
        return true;
    }
}
