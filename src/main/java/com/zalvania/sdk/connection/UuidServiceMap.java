/*
 * A HashMap from UUID to CharacteristicCache that also holds a reference to a ZalvaNiaConnection.
 */
package com.zalvania.sdk.connection;

import java.util.HashMap;
import java.util.UUID;

final class UuidServiceMap extends HashMap<UUID, CharacteristicCache> {

	final ZalvaNiaConnection connection;

	UuidServiceMap(ZalvaNiaConnection connection) {
		this.connection = connection;
	}
}
