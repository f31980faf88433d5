/*
 * Holds a constant accent colour and hand type; it cannot be instantiated.
 */
package com.sollelin.chronostimemaster.config;

public final class Defaults {

    public static final int ACCENT_COLOR = 0xffff9800;

    public static final HandType HAND_TYPE = HandType.FREE1;

    private Defaults() {
    }
}
