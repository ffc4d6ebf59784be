/*
 * Runs an array of commands in order, so that to its caller the sequence looks like one command.
 * execute hands the current child the batch's extras, beacon and an internal callback, then starts
 * it on the same BleGatt. Each GATT event is forwarded to that child. A child's completion
 * advances the index and starts the next child. After the last child, the batch reports onComplete
 * with itself as the source. A child error is passed up as coming from the batch and starts no
 * further children. The batch arms no timeout of its own; each child runs its own.
 */
package com.zalvania.sdk.command2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BatchCommand extends BaseCommand {

    private BaseCommand[] commands = null;

    private int index = 0;

    /**
     * The child receiving GATT events; it is null until the first execute.
     */
    private BaseCommand current = null;

    public BatchCommand(BaseCommand[] commands) {
        this.commands = commands;
    }

    @Override
    public BaseCommand getActiveCommand() {
        return current;
    }

    /**
     * Restarts from the first child without calling startTimeout, unlike the base start.
     */
    @Override
    public void start(BleGatt bleGatt) {
        this.bleGatt = bleGatt;
        index = 0;
        execute();
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return null;
    }

    @Override
    public void execute() {
        // A null or empty array completes the batch at once.
        if (commands == null || index >= commands.length) {
            if (callback != null) {
                callback.onComplete(this);
            }
            return;
        }
        current = commands[index];
        current.setExtras(getExtras());
        current.setBeacon(getBeacon());
        current.setCallback(childCallback);
        current.start(bleGatt);
    }

    @Override
    public boolean onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (current != null) {
            return current.onCharacteristicChanged(gatt, characteristic);
        }
        return false;
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (current != null) {
            return current.onCharacteristicRead(gatt, characteristic, status);
        }
        return false;
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (current != null) {
            return current.onCharacteristicWrite(gatt, characteristic, status);
        }
        return false;
    }

    @Override
    public boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (current != null) {
            return current.onDescriptorWrite(gatt, descriptor, status);
        }
        return false;
    }

    private CommandCallback childCallback = new CommandCallback() {
        @Override
        public void onComplete(BaseCommand command) {
            // For three children, the third completion makes index 3, and 3 >= 3 completes the
            // batch instead of executing again.
            index++;
            if (index >= commands.length) {
                if (callback != null) {
                    callback.onComplete(BatchCommand.this);
                }
            } else {
                execute();
            }
        }

        // The index does not advance and no further child starts, so the sequence halts at the
        // failed child.
        @Override
        public void onError(BaseCommand command, int errcode, String errmsg) {
            if (callback != null) {
                callback.onError(BatchCommand.this, errcode, errmsg);
            }
        }
    };

    /**
     * Clears the batch's own messages and callback, then does the same for every child, including
     * children that have already finished or never started.
     */
    @Override
    public void reset() {
        super.reset();
        for (BaseCommand cmd : commands) {
            cmd.reset();
        }
    }


}
