/*
 * Write callback that ignores both outcomes; ConfigWriteTask uses it for its whole sequence of
 * writes.
 */
package com.zalvania.sdk.connection;

final class NoopWriteCallback implements WriteCallback {
    NoopWriteCallback(BeaconConnection connection) {
        this.connection = connection;
    }

    final BeaconConnection connection;

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError() {
    }
}
