/*
 * Empty callback type that Utils.restartBluetooth hands to its Bluetooth state receiver.
 */
package com.zalvania.sdk;

public interface RestartCallback {
}
