/*
 * Opens a GATT link to the connection's device using its shared gattCallback and stores the handle
 * in connection.gatt. It then schedules connection.timeoutTask on the connection's handler.
 */
package com.zalvania.sdk.connection;

import java.util.concurrent.TimeUnit;

final class DelayedConnectTask implements Runnable {
    final ZalvaNiaConnection connection;

    DelayedConnectTask(ZalvaNiaConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        // autoConnect false asks for a direct connection instead of waiting for the device.
        connection.gatt = connection.bluetoothDevice.connectGatt(connection.context, false,
                connection.gattCallback);
        // Starts the 30-second timeout once the connect is started.
        connection.handler.postDelayed(connection.timeoutTask,
                TimeUnit.SECONDS.toMillis(30));
    }
}
