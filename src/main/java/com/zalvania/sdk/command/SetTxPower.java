/*
 * Writes the transmit power setting. On reply it stores on the beacon not the raw setting but the
 * value Util.matchTXValueV3_NEW_Fixed maps it to, without reading the reply bytes.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.utils.Util;

public class SetTxPower extends CharacteristicCommand {

  private final int txPower;

  public SetTxPower(int txPower) {
    this.txPower = txPower;
  }

  @Override
  public void send() {
    writeData(CommandFrames.buildTxPower(this.txPower));
  }

  @Override
  public void onDataReceived(byte[] data) {
    ZalvaNia beacon = getBeacon();
    if(beacon != null) {
      beacon.setTxPower(Util.matchTXValueV3_NEW_Fixed(this.txPower));
    }
  }

  @Override
  public String getDescription() {
    return "设置测量功率";
  }

}
