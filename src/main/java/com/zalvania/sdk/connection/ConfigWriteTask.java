/*
 * Writes a fixed default configuration to the beacon in this order: major, minor, TX, LED,
 * measured power, interval, UUID, name and last the key with suffix "00". It pauses 500 ms between
 * writes and runs on the thread started by setDefault.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.ZalvaNiaPower;

final class ConfigWriteTask implements Runnable {
    ConfigWriteTask(BeaconConnection connection) {
        this.connection = connection;
    }

    final BeaconConnection connection;

    /**
     * Writes the default configuration
     */
    @Override
    public final void run() {
        // One shared callback ignores every result, so a refused or failed write does not stop the
        // ones after it.
        WriteCallback callback = new NoopWriteCallback(connection);
        try {
            connection.writeMajor(0, callback);
            Thread.sleep(500);
            connection.writeMinor(0, callback);
            Thread.sleep(500);
            connection.writeTX(ZalvaNiaPower.ZalvaNiaPowerLevelDefault, callback);
            Thread.sleep(500);
            connection.writeLED(1, callback);
            Thread.sleep(500);
            connection.writeMeasured(-59, callback);
            Thread.sleep(500);
            connection.writeAdvertisingIntervalMillis(250, callback);
            Thread.sleep(500);
            connection.writeUUID("e2c56db5-dffb-48d2-b060-d0f5a71096e0", callback);
            Thread.sleep(500);
            connection.writeName("SampleTag", callback);
            Thread.sleep(500);
            connection.writeKey(connection.appKey + "00", callback);
        } catch (InterruptedException e) {
            // An interrupt during any pause abandons all remaining writes.
            e.printStackTrace();
        }
    }
}
