package com.zalvania.sdk;

/**
 * Levels of proximity to a beacon.
 * <p/>
 *
 * {@link Utils#proximityFromAccuracy(double)} maps an accuracy estimate <em>d</em> to a level:
 * <ul>
 * <li><em>UNKNOWN</em> when <em>d</em> is < 0 (invalid value)</li>
 * <li><em>IMMEDIATE</em> when <em>d</em> is < 0.5</li>
 * <li><em>NEAR</em> when <em>d</em> is >= 0.5 and <= 3.0</li>
 * <li><em>FAR</em> otherwise</li>
 * </ul>
 * </p>
 *
 * @see ZalvaNia
 */
public enum Proximity {

    /**
     * When beacon reports a distance & accuracy estimates less than 0.
     */
    UNKNOWN,

    /**
     * When beacon reports a very short distance.
     */
    IMMEDIATE,

    /**
     * When beacon reports a short distance.
     */
    NEAR,

    /**
     * When beacon reports a large distance.
     */
    FAR,


}
