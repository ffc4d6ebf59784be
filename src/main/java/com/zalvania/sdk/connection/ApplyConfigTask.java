/*
 * Pushes a ZalvaNiaConfig to a connected beacon as a strict sequence of single-field writes. Each
 * field is compared with the connection's characteristicCache before it is written. Before each
 * write, a fresh CountDownLatch and a LatchWriteCallback holding it are stored on the connection,
 * and the task blocks on await until that latch is released, so the next field waits for the
 * previous write. At the end, connection.writeErrorCount and writeErrorMessages decide between
 * onError and onSuccess on the WriteCallback, after which onConfigApplied runs.
 */
package com.zalvania.sdk.connection;

import android.text.TextUtils;

import com.zalvania.sdk.ZalvaNiaConfig;
import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.utils.TxPowerConverter;

import java.util.concurrent.CountDownLatch;

final class ApplyConfigTask implements Runnable {
    /**
     * This connection is shared with LatchWriteCallback. Its writeLatch and latchCallback are
     * replaced before each write, so two tasks running on one connection at once would overwrite
     * each other's latch.
     */
    final ZalvaNiaConnection connection;
    private final ZalvaNiaConfig config;
    /**
     * May be null. The writes and onConfigApplied still happen, but the outcome is not reported.
     */
    private final WriteCallback callback;

    ApplyConfigTask(ZalvaNiaConnection connection,
            ZalvaNiaConfig config, WriteCallback callback) {
        this.connection = connection;
        this.config = config;
        this.callback = callback;
    }

    public final void run() {
        try {
            // DEFAULTVALUE means the field is unset, and a value equal to the cache is skipped to
            // avoid a needless write.
            if ((config.getMajor() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getMajor() != connection.characteristicCache.getMajor())) {
                // A fresh latch is needed for each write because a CountDownLatch cannot be reset
                // once it reaches zero. The callback built next is handed this same latch, and
                // each later field repeats this pattern.
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeMajor(config.getMajor(), connection.latchCallback);
                // Blocks the running thread until the latch reaches zero. An interrupt here, or at
                // any later await, jumps to the catch and skips every remaining field.
                connection.writeLatch.await();
            }
            if ((config.getMinor() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getMinor() != connection.characteristicCache.getMinor())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeMinor(config.getMinor(), connection.latchCallback);
                connection.writeLatch.await();
            }

            Integer txPower;
            // Maps the requested ZalvaNiaPower to the device's index so it can be compared with
            // the cached index. Hardware types below 3 use the legacy table and others use the
            // newer one. The write below still passes the ZalvaNiaPower, not this index.
            if(connection.characteristicCache.getHardwareType() < 3){
                txPower = TxPowerConverter.toLegacyTxPowerIndex(config.getTxPower());
            }else{
                txPower = TxPowerConverter.toTxPowerIndex(config.getTxPower());
            }

            if (config.getTxPower() != null
                    && (txPower != connection.characteristicCache.getTxPower())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeTxPower(config.getTxPower(), connection.latchCallback);
                connection.writeLatch.await();
            }

            // LED is only written on hardware types below 3 whose firmware number is below 7. On
            // other devices, a configured LED value is ignored.
            if (connection.characteristicCache.getHardwareType() < 3
                    && connection.characteristicCache.getFirmwareNum() < 7
                    && (config.getLed() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getLed() != connection.characteristicCache.getLed())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeLed(config.getLed(), connection.latchCallback);
                connection.writeLatch.await();
            }

            if ((config.getMeasuredPower() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getMeasuredPower() != connection.characteristicCache.getMeasuredPower())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeMeasuredPower(config.getMeasuredPower(),
                        connection.latchCallback);
                connection.writeLatch.await();
            }

            if ((config.getAdIntervalMillis() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getAdIntervalMillis() != connection.characteristicCache.getIntervalMillis())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeAdvertisingInterval(
                        config.getAdIntervalMillis(), connection.latchCallback);
                connection.writeLatch.await();
            }

            // The config UUID is stripped of dashes and lowercased before comparing, so "AB-CD"
            // becomes "abcd" and matches only a cached value kept in that form. The unmodified
            // string is what gets written.
            if (!TextUtils.isEmpty(config.getUuid())
                    && (!config.getUuid().replaceAll("-", "")
                            .toLowerCase()
                            .equals(connection.characteristicCache.getUuid()))) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeUuid(config.getUuid(), connection.latchCallback);
                connection.writeLatch.await();
            }

            // Names compare exactly, case included.
            if (!TextUtils.isEmpty(config.getName())
                    && (!config.getName().equals(connection.characteristicCache.getName()))) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeName(config.getName(), connection.latchCallback);
                connection.writeLatch.await();
            }
            // A non-empty app key always triggers resetKey, with no cache comparison. Afterwards
            // devolMode is set to 0 unless the cached pattern is 1, and config.getdevolMode() is
            // not used on this path.
            if (!TextUtils.isEmpty(config.getAppKey())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.resetKey(config.getAppKey(), connection.latchCallback);
                connection.writeLatch.await();
                if(1 != connection.characteristicCache.getPattern().intValue()){
                    connection.writeLatch = new CountDownLatch(1);
                    connection.latchCallback = new LatchWriteCallback(connection,
                            connection.writeLatch);
                    connection.writeDevolMode(0, connection.latchCallback);
                    connection.writeLatch.await();
                }
            } else {
                // Without an app key, devolMode is written whenever it differs from the cached
                // pattern, with no DEFAULTVALUE check. getPattern() must not be null here, because
                // intValue() is called on it.
                if ((config.getdevolMode() != connection.characteristicCache.getPattern().intValue())) {
                    connection.writeLatch = new CountDownLatch(1);
                    connection.latchCallback = new LatchWriteCallback(connection,
                            connection.writeLatch);
                    connection.writeDevolMode(config.getdevolMode(),
                            connection.latchCallback);
                    connection.writeLatch.await();
                }
            }

            // Light interval applies only to hardware type 3 and above. It is compared with the
            // cache's statusCode, the same field BeaconCharacteristics reads the light interval
            // from.
            if (connection.characteristicCache.getHardwareType() >= 3
                    && (config.getLightIntervalMillis() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getLightIntervalMillis() != connection.characteristicCache.getStatusCode())) {
                //设别的限定条件
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeLightInterval(config.getLightIntervalMillis(),
                        connection.latchCallback);
                connection.writeLatch.await();
            }

            // Battery interval is compared with the cache's sensorValue field.
            if ((config.getBatteryIntervalMillis() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getBatteryIntervalMillis() != connection.characteristicCache.getSensorValue())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeBatteryInterval(
                        config.getBatteryIntervalMillis(), connection.latchCallback);
                connection.writeLatch.await();
            }

            // Temperature interval is compared with the cache's counter field.
            if ((config.getTemperatureIntervalMillis() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.getTemperatureIntervalMillis() != connection.characteristicCache.getCounter())) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeTemperatureInterval(
                        config.getTemperatureIntervalMillis(), connection.latchCallback);
                connection.writeLatch.await();
            }

            // Auto sleep is an int flag: 1 means enable, and any other value except DEFAULTVALUE
            // means disable. For example, 0 is written as false only if the cache reports auto
            // sleep enabled.
            if ((config.isAutoSleepEnable() != ZalvaNiaConfig.DEFAULTVALUE)
                    && (config.isAutoSleepEnable() == 1) != connection.characteristicCache.isEnabled()) {
                connection.writeLatch = new CountDownLatch(1);
                connection.latchCallback = new LatchWriteCallback(connection,
                        connection.writeLatch);
                connection.writeAutoSleep(config.isAutoSleepEnable() == 1,
                        connection.latchCallback);
                connection.writeLatch.await();
            }

            // A nonzero writeErrorCount turns the whole run into one onError with code -4 carrying
            // writeErrorMessages. onSuccess is sent only when the count is zero.
            if (callback != null) {
                if (connection.writeErrorCount > 0) {
                    callback.onError(
                            new BRTThrowable(connection.writeErrorMessages, -4));
                } else {
                    callback.onSuccess();
                }
            }
            // Called after the callback whether or not writes failed, but never reached when the
            // thread is interrupted.
            connection.onConfigApplied();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interruption also reports code -4, with the exception message appended to a fixed
            // prefix.
            if (callback != null)
                callback.onError(new BRTThrowable(
                        "setBeaconCharacteristic Error:\n" + e.getMessage(),
                        -4));
        }
    }
}
