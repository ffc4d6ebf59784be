/*
 * Asks for the device's work mode. It decodes the 16-bit mode word with BeaconMode into the
 * deployment mode, auto-sleep, advertising mode and the three channel-off flags. It then copies
 * these, along with the raw high and low mode bytes, onto the attached beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BeaconMode;

import java.nio.ByteBuffer;

/**
 * 获取设备的工作模式
 */
public class DeviceModeCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryWorkMode());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // The mode word is the unsigned big-endian short at bytes 2-3, after the 2-byte prefix.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, data.length - 2);
        int value = buff.getShort() & 0xFFFF;
        System.out.println(String.format("%x", value));
        ZalvaNia beacon = getBeacon();
        BeaconMode.Info beaconData;

        // parseExtended is used only when a beacon is attached and isSupport(2048) holds.
        // Otherwise, including when there is no beacon, the plain parse runs.
        if(beacon !=null && beacon.isSupport(2048)){
            beaconData= BeaconMode.parseExtended(value);
        }else {
            beaconData= BeaconMode.parse(value);
        }

        System.out.println("部署模式:"+beaconData.deviceMode);
        System.out.println("自动休眠:"+beaconData.autoSleep);
        System.out.println("广播模式:"+beaconData.advMode);
        System.out.println("CH37关闭:"+beaconData.ch37Off);
        System.out.println("CH38关闭:"+beaconData.ch38Off);
        System.out.println("CH39关闭:"+beaconData.ch39Off);

        if (beacon != null) {
            beacon.setDeviceMode(beaconData.deviceMode);
            beacon.setAutoSleep(beaconData.autoSleep);
            beacon.setAdvMode(beaconData.advMode);
            beacon.setCh37Off(beaconData.ch37Off);
            beacon.setCh38Off(beaconData.ch38Off);
            beacon.setCh39Off(beaconData.ch39Off);

            // The raw high and low bytes of the mode word are stored next to the decoded fields.
            beacon.setModeByteHiegh(beaconData.modeByteHigh);
            beacon.setModeByteLow(beaconData.modeByteLow);

        }
    }

    @Override
    public String getName() {
        return "获取设备模式";
    }
}
