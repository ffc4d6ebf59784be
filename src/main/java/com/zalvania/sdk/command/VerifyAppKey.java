/*
 * Sends the same app key frame as SetAppKey; only the description differs.
 */
package com.zalvania.sdk.command;

public class VerifyAppKey extends SetAppKey {

	public VerifyAppKey(String key) {
		super(key);
	}


	@Override
	public String getDescription() {
		return "验证AppKey";
	}
}
