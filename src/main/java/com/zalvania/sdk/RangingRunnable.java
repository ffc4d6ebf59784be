/*
 * Carries one ranging result to the owner's executor, where its beacons are passed to
 * ZalvaNiaManager.saveBeacons.
 */
package com.zalvania.sdk;

import com.zalvania.sdk.service.RangingResult;

final class RangingRunnable implements Runnable {
    
    final ResultHandler owner;
    private final RangingResult result;
    
    RangingRunnable(final ResultHandler owner, final RangingResult r) {
        this.owner = owner;
        this.result = r;
    }
    
    @Override
    public final void run() {
        this.owner.beaconManager.saveBeacons(this.result.beacons);
    }
}
