/*
 * Runnable that decides whether a firmware update is needed and, if so, gets the image and starts
 * the transfer through the connection's writeNotify. It ends with an error when there is no
 * network or no image, and with isNew when the hardware reports current firmware. The progress
 * callback is optional throughout. The loaded image is kept on the connection as firmwareData for
 * the later block writes.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.Hardware;
import com.zalvania.sdk.utils.FirmwareFileUtils;
import com.zalvania.sdk.utils.FirmwarePathResolver;
import com.zalvania.sdk.utils.L;

final class FirmwareUpdateTask
  implements Runnable
{
  final ZalvaNiaConnection connection;
  private final UpdateProgressCallback progressCallback;

  FirmwareUpdateTask(ZalvaNiaConnection connection, UpdateProgressCallback progressCallback)
  {
    this.connection = connection;
    this.progressCallback = progressCallback;
  }

  public final void run()
  {
    Hardware hardware = this.connection.checkHardware();
    if (!hardware.isHasNetWork())
    {
      if (this.progressCallback != null)
        this.progressCallback.onError("网络异常，无法获取远程最新固件信息");
      return;
    }
    if (hardware.isHardwareNew())
    {
      if (this.progressCallback != null)
        this.progressCallback.isNew();
      return;
    }
    // Use a cached image when one is present, otherwise download it
    if (this.connection.firmwareNum % 2 == 0)
    {
      L.d("B");
      if (FirmwareFileUtils.isDownloaded(this.connection.context, hardware.getFirmwareBUrl()))
        this.connection.firmwareData = FirmwareFileUtils.readBytes(FirmwarePathResolver.getFile(this.connection.context, hardware.getFirmwareBUrl()).getPath());
      else
        this.connection.firmwareData = FirmwareFileUtils.download(this.connection.context, hardware.getFirmwareBUrl());
    }
    else
    {
      L.d("A");
      if (FirmwareFileUtils.isDownloaded(this.connection.context, hardware.getFirmwareAUrl()))
        this.connection.firmwareData = FirmwareFileUtils.readBytes(FirmwarePathResolver.getFile(this.connection.context, hardware.getFirmwareAUrl()).getPath());
      else
        this.connection.firmwareData = FirmwareFileUtils.download(this.connection.context, hardware.getFirmwareAUrl());
    }
    // A null image from either path ends the task with an error before any write.
    if (this.connection.firmwareData == null)
    {
      if (this.progressCallback != null)
        this.progressCallback.onError("下载固件异常");
      return;
    }
    // The hardware type and firmware number passed on come from the Hardware check, not from the
    // characteristic cache.
    this.connection.writeNotify(this.connection.firmwareData, hardware.getHardwareType(), hardware.getFirmwareNum(), this.progressCallback);
  }
}
