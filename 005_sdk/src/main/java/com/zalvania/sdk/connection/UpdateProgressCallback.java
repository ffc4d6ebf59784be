/*
 * Listener for an update run that reports progress counts, success, failure and an isNew notice.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

public interface UpdateProgressCallback {

    void progress(int current, int total);

    void onSuccess();

    void onError(BRTThrowable error);

    void isNew();
}
