/*
 * Listener that reports whether a write succeeded or failed with an error.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

public interface WriteCallback {

    public void onSuccess();

    public void onError(BRTThrowable error);
}
