/*
 * Sends a string message that CommandFrames.buildMessageFrames splits into frames, one frame per
 * acknowledged reply. start resets the position, sendRequest writes the current frame under a
 * 60-second timeout, and handleResponse advances after each reply that passes isValidResponse.
 * Success is reported once the last frame is acknowledged.
 */
package com.zalvania.sdk.command;

import android.text.TextUtils;

import com.zalvania.sdk.ble.BleGatt;

import java.util.List;

public class MultiPacketCommand extends CharacteristicCommand {

    private int msgId;
    private int index = 0;
    private String data;
    private String name;
    private List<byte[]> packets;

    public MultiPacketCommand(int cmd,String data,String name){
        this.name=name;
        this.msgId=cmd;
        this.data=data;
        packets = CommandFrames.buildMessageFrames(cmd,data);
    }

    @Override
    public void start(BleGatt bleGatt) {
        getBeacon();
        index=0;
        // The timeout is cleared before the base start; each frame then sets its own in
        // sendRequest.
        setTimeout(0);
        super.start(bleGatt);
    }

    @Override
    public void sendRequest() {
        if(index < packets.size()){
            byte[] codes  = packets.get(index);
            // Each frame gets 60 seconds (60*1000 ms), started just before the write.
            setTimeout(60*1000);
            startTimeout();
            send(codes);
        }
    }


    @Override
    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    @Override
    public boolean handleResponse(byte[] data) {
        if(isValidResponse(data)){
            cancelTimeout();
            index++;
            // With 3 frames, the third valid reply raises index to 3, which triggers onSuccess
            // instead of another send.
            if(index < packets.size()){
                sendRequest();
            }else {
                if(callback != null) callback.onSuccess(this);
            }
            return true;
        }
        // An invalid reply leaves index and the running timeout unchanged.
        return false;
    }
}
