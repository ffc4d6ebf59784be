/*
 * Runs 15 seconds after authenticate. If the connection is still unauthenticated, it closes the
 * GATT session and reports onAuthenticationError; otherwise it only logs.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.utils.L;

final class TimeoutTask implements Runnable {
    TimeoutTask(BeaconConnection connection) {
        this.connection = connection;
    }

    final BeaconConnection connection;

    @Override
    public final void run() {
        L.v("Timeout while authenticating");

        if (!connection.authenticated) {
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
                // Clearing the field stops readNextCharacteristic from reporting success for this
                // session afterwards.
                connection.gatt = null;
            }
            connection.handler.removeCallbacks(connection.timeoutRunnable);
            connection.callback.onAuthenticationError();
        }
    }

}
