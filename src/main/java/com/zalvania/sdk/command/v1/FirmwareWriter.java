/*
 * Streams firmware blocks to the OAD block characteristic, one write at a time. start fetches the
 * first block into firmwareChunk, and execute writes whatever that field holds. Each write
 * acknowledgement either ends the transfer or fetches and writes the next block, so
 * acknowledgements drive the sequence and only one block is in flight.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.command.BleGatt;
import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

public class FirmwareWriter extends BaseCommand {
    private final FirmwareData firmwareData;
    private final ZalvaNiaFirmWareUpdateListener updateListener;
    private byte[] firmwareChunk=null;

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_OAD_SERVICE_UUID, BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
        return characteristic;
    }

    public FirmwareWriter(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener) {
        this.firmwareData = wareData;
        this.updateListener = listener;
    }

    @Override
    public void start(BleGatt bleGatt) {
        log("固件数据写入开始！");
        setTimeout(30000L);
        // The first block must be in firmwareChunk before the call to super.start, because execute
        // writes that field as it is.
        firmwareChunk = firmwareData.nextBlock();
        super.start(bleGatt);
    }

    @Override
    public void execute(){
        write(firmwareChunk);
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        System.out.println("onCharacteristicWrite:"+status);
        if(status!= BluetoothGatt.GATT_SUCCESS){
            System.out.println("onCharacteristicWrite:写入失败!");
        }
        stopTimeout();
        // On completion the listener gets progress as count of count before onFinish, whatever
        // index was reported last.
        if(firmwareData.isFinished()){
            log("固件数据写入完成！");
            if(updateListener!= null) {
                updateListener.onProgress(firmwareData.getBlockCount(), firmwareData.getBlockCount());
                updateListener.onFinish();
            }
            if(callback!= null) callback.onComplete(this);
        }else{
            if(updateListener!= null) {
                updateListener.onProgress(firmwareData.getBlockIndex(), firmwareData.getBlockCount());
            }
            firmwareChunk = firmwareData.nextBlock();
            // If nextBlock returns null before isFinished is true, the command ends through the
            // callback, but the listener gets neither onFinish nor a final progress call.
            if(firmwareChunk== null){
                if(callback!= null) callback.onComplete(this);
                return true;
            }
            // The timeout is started again for each new block because stopTimeout ran above.
            startTimeout();
            execute();
        }
        return true;
    }
}
