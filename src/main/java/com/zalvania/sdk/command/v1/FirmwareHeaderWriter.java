/*
 * Sends the firmware header returned by firmwareData.getHeader() to the OAD service's notify
 * characteristic in a single write, then signals completion once the write callback arrives.
 * FirmwareWriter sends the block data separately, to the block characteristic of the same service.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

public class FirmwareHeaderWriter extends BaseCommand {
    private final FirmwareData firmwareData;
    private final ZalvaNiaFirmWareUpdateListener updateListener;

    public FirmwareHeaderWriter(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener) {
        this.firmwareData = wareData;
        this.updateListener = listener;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_OAD_SERVICE_UUID, BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID);
        return characteristic;
    }

    @Override
    public void execute(){
        log("写入固件头开始!");
        write(firmwareData.getHeader());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        System.out.println("onCharacteristicWrite:"+status);
        // A status other than GATT_SUCCESS is only logged. On both paths the code then stops the
        // timeout and calls onComplete.
        if(status!= BluetoothGatt.GATT_SUCCESS){
            System.out.println("onCharacteristicWrite:写入失败!");
        }
        stopTimeout();
        if(callback!= null) callback.onComplete(this);
        return true;
    }
}
