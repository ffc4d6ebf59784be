/*
 * Raw HashMap that also keeps the owning connection; BeaconConnection fills it with UUID keys and
 * listener values.
 */
package com.zalvania.sdk.connection;

import java.util.HashMap;

final class CharacteristicListenerMap extends HashMap {
    CharacteristicListenerMap(BeaconConnection connection) {
        super();
        this.connection = connection;
    }

    final BeaconConnection connection;
}
