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

  FirmwareUpdateTask(ZalvaNiaConnection paramZalvaNiaConnection, UpdateProgressCallback paramUpdateProgressCallback)
  {
    this.connection = paramZalvaNiaConnection;
    this.progressCallback = paramUpdateProgressCallback;
  }

  public final void run()
  {
    Hardware localHardware = this.connection.checkHardware();
    if (!localHardware.isHasNetWork())
    {
      if (this.progressCallback != null)
        this.progressCallback.onError("网络异常，无法获取远程最新固件信息");
      return;
    }
    if (localHardware.isHardwareNew())
    {
      if (this.progressCallback != null)
        this.progressCallback.isNew();
      return;
    }
    // Use a cached image when one is present, otherwise download it
    if (this.connection.firmwareNum % 2 == 0)
    {
      L.d("B");
      if (FirmwareFileUtils.isDownloaded(this.connection.context, localHardware.getFirmwareBUrl()))
        this.connection.firmwareData = FirmwareFileUtils.readBytes(FirmwarePathResolver.getFile(this.connection.context, localHardware.getFirmwareBUrl()).getPath());
      else
        this.connection.firmwareData = FirmwareFileUtils.download(this.connection.context, localHardware.getFirmwareBUrl());
    }
    else
    {
      L.d("A");
      if (FirmwareFileUtils.isDownloaded(this.connection.context, localHardware.getFirmwareAUrl()))
        this.connection.firmwareData = FirmwareFileUtils.readBytes(FirmwarePathResolver.getFile(this.connection.context, localHardware.getFirmwareAUrl()).getPath());
      else
        this.connection.firmwareData = FirmwareFileUtils.download(this.connection.context, localHardware.getFirmwareAUrl());
    }
    if (this.connection.firmwareData == null)
    {
      if (this.progressCallback != null)
        this.progressCallback.onError("下载固件异常");
      return;
    }
    this.connection.writeNotify(this.connection.firmwareData, localHardware.getHardwareType(), localHardware.getFirmwareNum(), this.progressCallback);
  }
}
