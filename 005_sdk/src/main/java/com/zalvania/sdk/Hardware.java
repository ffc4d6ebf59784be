/*
 * Mutable, serializable holder for a device's firmware and hardware state. It stores a network
 * flag, an up-to-date flag, two firmware URLs, a firmware number and a hardware type. Setters
 * store values as given, with no checks, and nothing here links the fields to each other.
 */
package com.zalvania.sdk;

import java.io.Serializable;

public class Hardware implements Serializable
{
	/**
	 * Fixed version id, so serialized forms stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private boolean hasNetWork;//是否连接上网络
	private boolean isHardwareNew;//硬件是否为最新
	/**
	 * The A and B URLs are kept independently, and nothing in this class picks between them.
	 */
	private String firmwareBUrl;
	private String firmwareAUrl;
	private int firmwareNum;//硬件号码
	private int hardwareType;
	public boolean isHasNetWork() 
	{
		return hasNetWork;
	}

	public void setHasNetWork(boolean hasNetWork)
	{
		this.hasNetWork = hasNetWork;
	}

	public boolean isHardwareNew() 
	{
		return isHardwareNew;
	}

	public void setHardwareNew(boolean isHardwareNew) 
	{
		this.isHardwareNew = isHardwareNew;
	}

	public String getFirmwareBUrl() 
	{
		return firmwareBUrl;
	}

	public void setFirmwareBUrl(String firmwareBUrl)
	{
		this.firmwareBUrl = firmwareBUrl;
	}

	public String getFirmwareAUrl() 
	{
		return firmwareAUrl;
	}

	public void setFirmwareAUrl(String firmwareAUrl)
	{
		this.firmwareAUrl = firmwareAUrl;
	}

	public int getFirmwareNum()
	{
		return firmwareNum;
	}

	public void setFirmwareNum(int firmwareNum)
	{
		this.firmwareNum = firmwareNum;
	}

	public void setHardwareType(int hardwareType) 
	{
		this.hardwareType = hardwareType;
	}

	public int getHardwareType() 
	{
		return hardwareType;
	}
}
