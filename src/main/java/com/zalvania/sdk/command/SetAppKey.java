/*
 * Writes one frame holding the given app key, leaving reply handling to CharacteristicCommand.
 */
package com.zalvania.sdk.command;

public class SetAppKey extends CharacteristicCommand {

	private String appKey;

	public SetAppKey(String key) {
		this.appKey = key;
	}

	@Override
	public void send() {
		writeData(
				CommandFrames.buildAppKey(this.appKey)
		);
	}

	@Override
	public String getDescription() {
		return "设置AppKey";
	}

}
