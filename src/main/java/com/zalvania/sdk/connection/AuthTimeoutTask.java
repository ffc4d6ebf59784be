/*
 * Runs when authentication takes too long. It disconnects and clears the connection's GATT handle,
 * then reports a "Timeout" error with code -1 through notifyConnectionError.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.utils.L;

final class AuthTimeoutTask implements Runnable {
    final ZalvaNiaConnection connection;

    AuthTimeoutTask(ZalvaNiaConnection connection) {
        this.connection = connection;
    }

    public final void run() {
        L.i("Timeout while authenticating");
        if (connection.gatt != null) {
            connection.gatt.disconnect();
            connection.gatt = null;
        }
        connection.notifyConnectionError(new BRTThrowable("Timeout", -1));
    }
}
