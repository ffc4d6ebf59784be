/*
 * Reads the Eddystone URL characteristic, decodes it with the EddyStone helpers and
 * Util.MatchCode, and stores the resulting text as the cached beacon's URL.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.utils.EddyStone;
import com.zalvania.sdk.utils.Util;

public class EddyStoneReader extends BaseCommand {
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID);
    }

    @Override
    public void perform() {
        read();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        //解析EddyStoneURL
        byte[] vals = characteristic.getValue();
        // Values over 18 bytes go through EddyStone.of with bounds 0 and 18 before decoding.
        // Values of 18 bytes or fewer are decoded as received, which matches the 18-byte limit the
        // URL writer uses.
        if (vals.length > 18) {
            vals = EddyStone.of(vals, 0, 18);
        }
        String url = Util.MatchCode(EddyStone.urlV2(vals));
        System.out.println("获取EddyStone:" + url);
        ZalvaNia info = getBeacon();
        if (info != null) {
            info.setUrl(url);
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }
}
