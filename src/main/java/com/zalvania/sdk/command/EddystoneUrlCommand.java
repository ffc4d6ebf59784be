/*
 * Asks for the Eddystone URL and rebuilds it from the reply with EddyStone.of and EddyStone.urlV2.
 * It filters the text through Util.MatchCode and stores it on the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.utils.EddyStone;
import com.zalvania.sdk.utils.Util;

public class EddystoneUrlCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryUrl());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Everything from byte 2 to the end of the reply goes to EddyStone.of.
        String eddyStone = Util.MatchCode(EddyStone.urlV2(EddyStone.of(data, 2, data.length - 2)));
        log("eddyStone:" + eddyStone);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setUrl(eddyStone);
        }
    }

    @Override
    public String getName() {
        return "获取EddyStoneURL";
    }
}
