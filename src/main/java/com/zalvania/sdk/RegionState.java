package com.zalvania.sdk;

/**
 * Representation of the state of a specified region
 *
 * @see com.zalvania.sdk.ZalvaNiaManager
 * @see  BRTRegion
 */
public enum  RegionState {
    /**
     * There are only two states, so there is no unknown value.
     */
    INSIDE,
    OUTSIDE
}
