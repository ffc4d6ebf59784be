package com.zalvania.sdk.callback;

/**
 * 命令结果回调接口
 *
 */
public interface ZalvaNiaCommandCB2Listener {
    /**
     * 命令执行完成时的回调
     *
     * @param mac    mac
     * @param result result
     */
    void onFinish(String mac, String result);
}
