/*
 * Streams firmware blocks from FirmwareData to the OAD block characteristic one write at a time.
 * Each write acknowledgement pulls the next block and writes it, until the firmware reports it is
 * finished or yields no block. The listener gets progress after each acknowledgement and onFinish
 * at the end, while chunk holds the block currently in flight.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.command.BleGatt;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

public class FirmwareWriter extends BaseCommand {
    private final FirmwareData firmware;
    private final ZalvaNiaFirmWareUpdateListener listener;
    private byte[] chunk = null;
    public FirmwareWriter(FirmwareData firmware, ZalvaNiaFirmWareUpdateListener firmWareUpdateListener) {
        this.firmware = firmware;
        this.listener = firmWareUpdateListener;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_OAD_SERVICE_UUID, BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

    @Override
    public void execute(BleGatt ble) {
        log("固件数据写入开始！");
        // Sets a 30-second timeout and fetches the first block before super.execute, because
        // perform only writes whatever chunk already holds.
        super.setTimeout(30 * 1000L);
        chunk = firmware.nextBlock();
        super.execute(ble);
    }

    @Override
    public void perform() {
        write(chunk);
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        System.out.println("onCharacteristicWrite:" + state);
        // A failed status is only printed, and the transfer goes on with the next block.
        if (state != 0) {
            System.out.println("onCharacteristicWrite:写入失败!");
        }
        stopTimeout();
        // With 100 blocks, the acknowledgement after the last block reports onProgress(100, 100)
        // and then onFinish.
        if (firmware.isFinished()) {
            log("固件数据写入完成！");
            if (listener != null) {
                listener.onProgress(firmware.getBlockCount(), firmware.getBlockCount());
                listener.onFinish();
            }
            if (callback != null) callback.onComplete(this);
        } else {
            if (listener != null) {
                listener.onProgress(firmware.getWrittenCount(), firmware.getBlockCount());
            }
            chunk = firmware.nextBlock();
            // A null block while isFinished is still false ends the command with onComplete, but
            // the listener's onFinish is not called.
            if (chunk == null) {
                if (callback != null) callback.onComplete(this);
                return true;
            }
            // send the next block with a fresh timeout
            startTimeout();
            perform();
        }
        return true;
    }

}
