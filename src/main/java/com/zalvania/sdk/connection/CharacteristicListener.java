/*
 * Callback for a changed characteristic; GattCharacteristicStore implements it by replacing its
 * cached copy under that UUID.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicListener {

    /**
     * 当服务特征值改变后触发
     * @param characteristic 改变的特征值
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
}
