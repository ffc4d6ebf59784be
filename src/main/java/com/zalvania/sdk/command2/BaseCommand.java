/*
 * Abstract base for one Bluetooth GATT operation run over a BleGatt connection. start stores the
 * connection, arms a timeout and calls the subclass's execute, which issues requests through
 * writeData or readData. A refused request posts a retry that runs execute again after 500 ms, and
 * a missing gatt or characteristic posts a message that completes the command. Every command
 * instance has its own Handler, but all of them run on one shared background thread. A command
 * ends either through complete, which reports onComplete, or through onTimeout, which reports
 * error code 1 and then clears pending messages and the callback.
 */
package com.zalvania.sdk.command2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zalvania.sdk.ZalvaNia;

import org.apache.commons.codec.binary.Hex;

public abstract class BaseCommand {

    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    public ZalvaNia getBeacon() {
        return beacon;
    }

    public void setBeacon(ZalvaNia beacon) {
        this.beacon = beacon;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getName() {
        return "BleCommand";
    }

    private boolean stopped = false;

    public interface CommandCallback {

        void onComplete(BaseCommand command);

        void onError(BaseCommand command, int errcode, String errmsg);

    }

    protected CommandCallback callback;

    private ZalvaNia beacon;

    private Bundle extras;

    private int tag;

    protected BleGatt bleGatt = null;

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    private long timeoutMillis = 1000 * 10;

    private static final HandlerThread handlerThread = new HandlerThread("Command Handler Thread", android.os.Process.THREAD_PRIORITY_FOREGROUND);

    static {
        handlerThread.start();
    }

    /**
     * Handler messages: what 1 means timeout, 2 means retry execute after a busy write or read,
     * and 3 means the characteristic is unsupported, which completes the command.
     */
    protected Handler handler = new Handler(handlerThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once stopped is true, every queued message is ignored.
            if (stopped) {
                return;
            }
            switch (msg.what) {
                case 2:
                    //设备繁忙，重新操作！
                    log("设备繁忙,重新操作!");
                    // The retry calls execute rather than resending the same bytes, so execute
                    // must be safe to run more than once.
                    execute();
                    break;
                case 1:
                    //超时失败(默认10秒)
                    log("命令超时,中止!");
                    onTimeout();
                    break;
                case 3:
                    log("不支持当前命令!");
                    complete();
                    break;
            }
        }
    };

    protected void startTimeout() {
        // A zero or negative value disables the timeout. The default is 10 000 ms.
        if (timeoutMillis <= 0) {
            return;
        }
        handler.sendMessageDelayed(handler.obtainMessage(1), timeoutMillis);
    }

    protected void cancelTimeout() {
        // Only timeout messages are removed; queued retries stay pending.
        handler.removeMessages(1);
    }

    /**
     * bleGatt must be set here before writeData or readData runs, because both of them dereference
     * it.
     */
    public void start(BleGatt bleGatt) {
        this.bleGatt = bleGatt;
        startTimeout();
        execute();
    }

    protected abstract BluetoothGattCharacteristic getCharacteristic();

    /**
     * This is recorded before the write is attempted, so it holds the data even when the write is
     * refused.
     */
    protected byte[] lastWrittenData;

    protected void writeData(byte[] data) {
        // Logs the bytes as uppercase hex; for example, {0x0A, 0xFF} logs as "write: 0AFF".
        log("write: " + String.valueOf(Hex.encodeHex(data)).toUpperCase());
        lastWrittenData = data;
        BluetoothGatt gatt = bleGatt.getGatt();
        BluetoothGattCharacteristic c = getCharacteristic();
        if (gatt != null && c != null) {
            c.setValue(data);
            boolean ws = gatt.writeCharacteristic(c);
            if (!ws) {
                handler.sendMessageDelayed(handler.obtainMessage(2), 500);
            }
        } else {
            // A missing connection or characteristic is not treated as an error; message 3
            // completes the command.
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    protected void readData() {
        BluetoothGatt gatt = bleGatt.getGatt();
        BluetoothGattCharacteristic c = getCharacteristic();
        if (gatt != null && c != null) {
            boolean rs = gatt.readCharacteristic(c);
            if (!rs) {
                handler.sendMessageDelayed(handler.obtainMessage(2), 500);
            }
        } else {
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    /**
     * Drops every pending message (timeout and retries) and the callback, so later completions
     * notify nobody.
     */
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        callback = null;
    }

    public abstract void execute();

    /**
     * The error is reported before reset, because reset sets the callback to null.
     */
    public boolean onTimeout() {
        if (callback != null) {
            callback.onError(this, 1, getName() + " 执行超时");
        }
        reset();
        return false;
    }

    public void complete() {
        cancelTimeout();
        if (callback != null) {
            callback.onComplete(this);
        }
    }

    /**
     * These default hooks ignore the event and return false; subclasses override the ones they
     * handle.
     */
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return false;
    }

    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return false;
    }

    public boolean onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return false;
    }

    /**
     * BatchCommand overrides this to return the child that is currently running.
     */
    public BaseCommand getActiveCommand() {
        return this;
    }

    public void log(String msg) {
        Log.d("BleCommand", msg);
    }


}
