/*
 * Queries the user data with frame 0x14 and stores four bytes from the reply on the cached beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

/**
 * 获取广播的用户自定义数据
 */
public class UserDataReader extends CharacteristicCommand {
    @Override
    public void sendRequest() {
        // 0x14 is the user data query, as 0x15 sets it.
        send(CommandFrames.buildQueryUserData());
    }

    @Override
    public void onDataReceived(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 2, data.length - 2);
        // Only the four bytes after the two-byte header are kept, whatever length the reply
        // declares. A reply shorter than six bytes throws BufferUnderflowException.
        byte[] userData = new byte[4];
        byteBuffer.get(userData);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setUserData(userData);
        }
    }

    @Override
    public String getName() {
        return "获取用户广播数据";
    }
}
