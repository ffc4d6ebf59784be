/*
 * Handles the result of the app key write made during service discovery. Success does nothing;
 * failure, including a write refused before it starts, reports onAuthenticationError.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.utils.L;

final class InitKeyCallback implements WriteCallback {
    InitKeyCallback(BeaconConnection connection) {
        this.connection = connection;
    }

    final BeaconConnection connection;

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError() {
        connection.callback.onAuthenticationError();

        L.w("initkey error");
    }
}
