/*
 * Write callback for the firmware notify step. On success it waits two seconds, sets up the
 * connection's block transfer state, and sends block 0. The block count comes from the image or
 * from the header, depending on mode.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

final class FirmwareWriteCallback
  implements WriteCallback
{
  final ZalvaNiaConnection connection;
  private final byte[] firmware;
  private final byte[] header;
  private final int mode;
  private final UpdateProgressCallback callback;

  FirmwareWriteCallback(ZalvaNiaConnection connection, int mode, byte[] firmware, byte[] header, UpdateProgressCallback callback)
  {
    this.connection = connection;
    this.mode = mode;
    this.firmware = firmware;
    this.header = header;
    this.callback = callback;
  }

  public final void onError(BRTThrowable error)
  {
    if (this.callback != null)
      this.callback.onError("写入固件(通知)异常");
  }

  public final void onSuccess()
  {
    try
    {
      // An interrupted sleep is only logged, and the transfer starts anyway.
      Thread.sleep(2000L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    // Mode 3 and above counts blocks from the image size, older modes from the length in the header
    if (this.mode >= 3)
    {
      // For example, with blockSize 16, a 10000-byte image gives 625 blocks, and 10001 bytes gives
      // 626 because the remainder adds a block.
      this.connection.firmwareLength = this.firmware.length;
      this.connection.blockTotal = (this.connection.firmwareLength / this.connection.blockSize);
      if (this.connection.firmwareLength % this.connection.blockSize != 0)
        this.connection.blockTotal = (1 + this.connection.blockTotal);
    }
    else
    {
      // Header bytes 0 and 1 hold a little-endian length. For example, {0x00, 0x20} gives 8192,
      // which with blockSize 16 and protocolVersion 1 is 512 blocks.
      this.connection.firmwareLength = ((this.header[1] << 8 & 0xFF00) + (0xFF & this.header[0]));
      this.connection.blockTotal = (this.connection.firmwareLength / (this.connection.blockSize / this.connection.protocolVersion));
    }
    this.connection.blockIndex = 0;
    this.connection.byteOffset = 0;
    // Each block is a two-byte big-endian index followed by blockSize bytes of image. Block 0
    // copies the first blockSize bytes, so the image must be at least that long or arraycopy
    // throws.
    this.connection.blockBuffer = new byte[2 + this.connection.blockSize];
    this.connection.blockBuffer[0] = (byte)(this.connection.blockIndex >> 8);
    this.connection.blockBuffer[1] = (byte)this.connection.blockIndex;
    System.arraycopy(this.firmware, this.connection.byteOffset, this.connection.blockBuffer, 2, this.connection.blockSize);
    this.connection.writeBlock(this.connection.blockBuffer, this.callback);
  }
}
