package com.zalvania.sdk.callback;

/**
 * 命令结果回调接口
 *
 */
public interface ZalvaNiaCommandListener {
	/**
	 * 命令执行完成时的回调
	 * 
	 * @param what 结果类型
	 * @param request 发送给设备的数据
	 * @param response 从设备返回的数据
	 * @param message 描述性文字
	 * @param data 其他信息
	 */
	public void onCommandResult(int what, byte[] request, byte[] response,
								String message, Object data);

}
