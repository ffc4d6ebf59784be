/*
 * Callback with one no-argument method that signals readiness.
 */
package com.zalvania.sdk;

public interface ServiceReadyCallback
{
    
    /**
     * 服务初始化完成
     */
    public void onServiceReady();
}
