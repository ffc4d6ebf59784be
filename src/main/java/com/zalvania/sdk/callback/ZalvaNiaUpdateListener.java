/*
 * Callback that receives a Hardware object for a firmware update.
 */
package com.zalvania.sdk.callback;

import com.zalvania.sdk.Hardware;

public interface ZalvaNiaUpdateListener {

    void onFirmWareUpdate(Hardware hardware);

}
