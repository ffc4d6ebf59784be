/*
 * Listener for a device connection: disconnection, successful authentication with the device's
 * characteristics, or a failed authentication after connecting.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

public interface ConnectionCallback {
    /**
     * 连接已断开
     */
    public void onDisconnected();

    /**
     * 已经连接上，并已认证，可以进行数据交互了
     *
     * @param characteristics
     */
    public void onAuthenticated(BeaconCharacteristics characteristics);

    /**
     * 连接上，但是未认证上
     *
     * @param error
     */
    public void onAuthenticationError(BRTThrowable error);
}
