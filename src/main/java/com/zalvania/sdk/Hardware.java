/*
 * Mutable Serializable holder of hardware and firmware details: a network flag, a newness flag,
 * two firmware URLs, a firmware number and a hardware type. Each field has a plain getter and
 * setter with no validation, and default Java serialization writes all six fields.
 */
package com.zalvania.sdk;

import java.io.Serializable;

public class Hardware implements Serializable {
	private boolean hasNetWork;
	private boolean hardwareNew;
	private String firmwareBUrl;
	private String firmwareAUrl;
	private int firmwareNum;
	
    private int hardwareType;
	
	public boolean isHasNetWork() {
		return hasNetWork;
	}
	public void setHasNetWork(boolean hasNetWork) {
		this.hasNetWork = hasNetWork;
	}
	public boolean isHardwareNew() {
		return hardwareNew;
	}
	public void setHardwareNew(boolean hardwareNew) {
		this.hardwareNew = hardwareNew;
	}
	public String getFirmwareBUrl() {
		return firmwareBUrl;
	}
	public void setFirmwareBUrl(String firmwareBUrl) {
		this.firmwareBUrl = firmwareBUrl;
	}
	public String getFirmwareAUrl() {
		return firmwareAUrl;
	}
	public void setFirmwareAUrl(String firmwareAUrl) {
		this.firmwareAUrl = firmwareAUrl;
	}
	public int getFirmwareNum() {
		return firmwareNum;
	}
	public void setFirmwareNum(int firmwareNum) {
		this.firmwareNum = firmwareNum;
	}
	
	public void setHardwareType(int hardwareType){
	     this.hardwareType = hardwareType;
	}
	
	public int getHardwareType(){
	     return hardwareType ;
	}
}
