/*
 * Reads the key characteristic when run, 50 ms after readKeyCharacteristicDelayed posts it; if the
 * store has no key characteristic, it reports an authentication error instead.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class ReadCharacteristicTask implements Runnable {

    private final BluetoothGatt gatt;

    ReadCharacteristicTask(BeaconConnection connection, BluetoothGatt gatt) {
        this.connection = connection;
        this.gatt = gatt;
    }

    final BeaconConnection connection;

    @Override
    public final void run() {
        BluetoothGattCharacteristic keyCharacteristic = connection.characteristicStore.getKeyCharacteristic();
        // A beacon without the key characteristic cannot be authenticated.
        if (keyCharacteristic == null) {
            connection.callback.onAuthenticationError();
            return;
        }
        // Uses the gatt given at scheduling, not connection.gatt, so it targets that session even
        // if the field has since been cleared.
        gatt.readCharacteristic(keyCharacteristic);
    }
}
